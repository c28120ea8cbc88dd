/*
 * Models a user profile as thirteen fields, each tied through Field to the JSON key used to read
 * and write it. createFromJson and setFromJson fill every field from a JSONObject. toJson and
 * toJsonForUnity write every field back under the same keys, so their output can be fed to
 * setFromJson again. fieldsToJsonArray turns a chosen set of Field constants into a JSON array of
 * key names.
 */
package com.ralnevan.android.social;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for user information.
 * 
 */
public class User {

	/**
	 * Each constant carries the JSON key that setFromJson, toJson, toJsonForUnity and
	 * fieldsToJsonArray use for that field, so changing a key changes the JSON format in all of
	 * them.
	 */
	public enum Field {
		ID("id"), DISPLAY_NAME("displayName"), NICKNAME("nickname"), ABOUT_ME(
				"aboutMe"), AGE("age"), BIRTHDAY("birthday"), GENDER("gender"), HAS_APP(
				"hasApp"), THUMBNAIL_URL("thumbnailUrl"), JOB_TYPE("jobType"), BLOOD_TYPE(
				"bloodType"), AGE_RESTRICTED("ageRestricted"), IS_VERIFIED(
				"isVerified");

		private String mKey;

		private Field(String key) {
			mKey = key;
		}

		public String getKey() {
			return mKey;
		}
	}

	/**
	 * A null argument falls back to ID, DISPLAY_NAME, HAS_APP and THUMBNAIL_URL, and an empty
	 * array gives an empty JSONArray. For example, {AGE, GENDER} yields ["age","gender"]; keys
	 * keep the given order and duplicates are kept.
	 */
	public static JSONArray fieldsToJsonArray(final Field[] fields) {
		JSONArray jsonArray = new JSONArray();
		Field[] tempFields = fields;
		if (tempFields == null) {
			tempFields = new Field[] { User.Field.ID,
					User.Field.DISPLAY_NAME, User.Field.HAS_APP,
					User.Field.THUMBNAIL_URL };
		}
		for (Field field : tempFields) {
			jsonArray.put(field.getKey());
		}
		return jsonArray;
	}

	/**
	 * Strings start empty and numbers and flags start at 0 or false, which matches what the opt
	 * readers in setFromJson return for absent keys.
	 */
	private String id = "";
	private String displayName = "";
	private String nickname = "";
	private String aboutMe = "";
	private int age = 0;
	private String birthday = "";
	private String gender = "";
	private boolean hasApp = false;
	private String thumbnailUrl = "";
	private String jobType = "";
	private String bloodType = "";
	private boolean ageRestricted = false;
	private boolean verified = false;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getAboutMe() {
		return aboutMe;
	}

	public void setAboutMe(String aboutMe) {
		this.aboutMe = aboutMe;
	}

	public int getAge() {
		return age;
	}

	public void setAge(int age) {
		this.age = age;
	}

	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public boolean isHasApp() {
		return hasApp;
	}

	public void setHasApp(boolean hasApp) {
		this.hasApp = hasApp;
	}

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	public void setThumbnailUrl(String thumbnailUrl) {
		this.thumbnailUrl = thumbnailUrl;
	}

	public String getJobType() {
		return jobType;
	}

	public void setJobType(String jobType) {
		this.jobType = jobType;
	}

	public String getBloodType() {
		return bloodType;
	}

	public void setBloodType(String bloodType) {
		this.bloodType = bloodType;
	}

	public boolean isAgeRestricted() {
		return ageRestricted;
	}

	public void setAgeRestricted(boolean ageRestricted) {
		this.ageRestricted = ageRestricted;
	}

	public boolean isVerified() {
		return verified;
	}

	public void setIsVerified(boolean verified) {
		this.verified = verified;
	}

	/**
	 * Builds a fresh User and fills it through setFromJson, so any key the object lacks leaves
	 * that field at its default.
	 */
	public static User createFromJson(JSONObject json) {
		User ret = new User();
		ret.setFromJson(json);
		return ret;
	}

	/**
	 * Every field is overwritten, not only those present, because optString, optInt and optBoolean
	 * return a blank string, 0 or false for a missing key. For example, {"id":"7"} sets id to "7"
	 * and resets all twelve other fields.
	 */
	public void setFromJson(JSONObject json) {
		this.setId(json.optString(Field.ID.getKey()));
		this.setDisplayName(json.optString(Field.DISPLAY_NAME.getKey()));
		this.setNickname(json.optString(Field.NICKNAME.getKey()));
		this.setAboutMe(json.optString(Field.ABOUT_ME.getKey()));
		this.setAge(json.optInt(Field.AGE.getKey()));
		this.setBirthday(json.optString(Field.BIRTHDAY.getKey()));
		this.setGender(json.optString(Field.GENDER.getKey()));
		this.setHasApp(json.optBoolean(Field.HAS_APP.getKey()));
		this.setThumbnailUrl(json.optString(Field.THUMBNAIL_URL.getKey()));
		this.setJobType(json.optString(Field.JOB_TYPE.getKey()));
		this.setBloodType(json.optString(Field.BLOOD_TYPE.getKey()));
		this.setAgeRestricted(json.optBoolean(Field.AGE_RESTRICTED.getKey()));
		this.setIsVerified(json.optBoolean(Field.IS_VERIFIED.getKey()));
	}

	/**
	 * Writes all thirteen fields in Field order. A JSONException is only printed, and the keys put
	 * before the failing one are still returned.
	 */
	public JSONObject toJson() {
		JSONObject result = new JSONObject();
		try {
			result.put(Field.ID.getKey(), this.getId());
			result.put(Field.DISPLAY_NAME.getKey(), this.getDisplayName());
			result.put(Field.NICKNAME.getKey(), this.getNickname());
			result.put(Field.ABOUT_ME.getKey(), this.getAboutMe());
			result.put(Field.AGE.getKey(), this.getAge());
			result.put(Field.BIRTHDAY.getKey(), this.getBirthday());
			result.put(Field.GENDER.getKey(), this.getGender());
			result.put(Field.HAS_APP.getKey(), this.isHasApp());
			result.put(Field.THUMBNAIL_URL.getKey(), this.getThumbnailUrl());
			result.put(Field.JOB_TYPE.getKey(), this.getJobType());
			result.put(Field.BLOOD_TYPE.getKey(), this.getBloodType());
			result.put(Field.AGE_RESTRICTED.getKey(), this.isAgeRestricted());
			result.put(Field.IS_VERIFIED.getKey(), this.isVerified());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Writes the same keys and values as toJson, in the same order, into a separate JSONObject.
	 */
	public JSONObject toJsonForUnity() {
		JSONObject results = new JSONObject();
		try {
			results.put(Field.ID.getKey(), this.getId());
			results.put(Field.DISPLAY_NAME.getKey(), this.getDisplayName());
			results.put(Field.NICKNAME.getKey(), this.getNickname());
			results.put(Field.ABOUT_ME.getKey(), this.getAboutMe());
			results.put(Field.AGE.getKey(), this.getAge());
			results.put(Field.BIRTHDAY.getKey(), this.getBirthday());
			results.put(Field.GENDER.getKey(), this.getGender());
			results.put(Field.HAS_APP.getKey(), this.isHasApp());
			results.put(Field.THUMBNAIL_URL.getKey(), this.getThumbnailUrl());
			results.put(Field.JOB_TYPE.getKey(), this.getJobType());
			results.put(Field.BLOOD_TYPE.getKey(), this.getBloodType());
			results.put(Field.AGE_RESTRICTED.getKey(), this.isAgeRestricted());
			results.put(Field.IS_VERIFIED.getKey(), this.isVerified());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return results;
	}
}
