package com.ralnevan.android.social.jp;

import com.ralnevan.android.JNIProxy;
import com.ralnevan.android.utils.CallbackRegistry;
import com.ralnevan.android.utils.MLog;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wrapper Facade Class for Social JP TEXTDATA function.
 */
public final class Textdata {
	// Log tag
	private static final String TAG = "JP::Textdata";
	
	private static final Object NAMESPACE = "Social.JP.Textdata";
	
	// Callback for getEntries.
	public interface OnGetEntriesComplete {
		public void onSuccess(ArrayList<TextdataEntry> data);
		public void onError(com.ralnevan.android.Error error);
	}

	// Callback for createEntry.
	public interface OnCreateEntryComplete {
		public void onSuccess(TextdataEntry data);
		public void onError(com.ralnevan.android.Error error);
	}
	
	/**
	 * Also used as the callback for deleteEntry.
	 */
	public interface OnUpdateEntryComplete {
		public void onSuccess();
		public void onError(com.ralnevan.android.Error error);
	}

	/**
	 * Inner all needed parameters for case Textdata Rest APIs
	 */
	public final static class TextdataEntry {
		/**
		 * Fields start as empty strings and status as 0, so an entry that was never filled still
		 * writes every key with these values.
		 */
		String mEntryId = "";
		String mGroupName = "";
		String mParentId = "";
		String mWriterId = "";
		String mOwnerId = "";
		String mData = "";
		
		public String getEntryId() {
			return mEntryId;
		}
		public void setEntryId(String entryId) {
			this.mEntryId = entryId;
		}
		
		public String getGroupName() {
			return mGroupName;
		}
		public void setGroupName(String groupName) {
			this.mGroupName = groupName;
		}
		public String getParentId() {
			return mParentId;
		}
		public void setParentId(String parentId) {
			this.mParentId = parentId;
		}
		public String getWriterId() {
			return mWriterId;
		}
		public void setWriterId(String writerId) {
			this.mWriterId = writerId;
		}
		public String getOwnerId() {
			return mOwnerId;
		}
		public void setOwnerId(String ownerId) {
			this.mOwnerId = ownerId;
		}
		public String getData() {
			return mData;
		}
		public void setData(String data) {
			this.mData = data;
		}
		public int getStatus() {
			return mStatus;
		}
		public void setStatus(int status) {
			this.mStatus = status;
		}
		public String getPublish() {
			return mPublish;
		}
		public void setPublish(String publish) {
			this.mPublish = publish;
		}
		public String getUpdated() {
			return mUpdated;
		}
		public void setUpdated(String updated) {
			this.mUpdated = updated;
		}
		int mStatus = 0;
		String mPublish = "";
		String mUpdated = "";
		
		/**
		 * The same keys are used by setFromJson and toJsonObject, so renaming one changes both
		 * what is read and what is written.
		 */
		private final static String KEY_ENTRY_ID = "id";
		private final static String KEY_GROUP_NAME = "groupName";
		private final static String KEY_PARENT_ID = "parentId";
		private final static String KEY_WRITER_ID = "writerId";
		private final static String KEY_OWNER_ID = "ownerId";
		private final static String KEY_DATA = "data";
		private final static String KEY_STATUS = "status";
		private final static String KEY_PUBLISH = "publish";
		private final static String KEY_UPDATED = "updated";
		
		public TextdataEntry() {}
		
		/**
		 * Instance creation using a JSONObject.
		 * 
		 * @param jsonobj
		 */
		public static TextdataEntry createFromJson(JSONObject jsonobj) {
			TextdataEntry ret = new TextdataEntry();
			ret.setFromJson(jsonobj);
			return ret;
		}
		
		/**
		 * Instance initialization using a JSONObject. 
		 * 
		 * @param jsonobj
		 */
		public void setFromJson(JSONObject jsonobj) {
			// optString gives "" and optInt gives 0 for an absent key, so missing fields read back
			// as the defaults.
			this.setEntryId(jsonobj.optString(KEY_ENTRY_ID));
			this.setGroupName(jsonobj.optString(KEY_GROUP_NAME));
			this.setParentId(jsonobj.optString(KEY_PARENT_ID));
			this.setWriterId(jsonobj.optString(KEY_WRITER_ID));
			this.setOwnerId(jsonobj.optString(KEY_OWNER_ID));
			this.setData(jsonobj.optString(KEY_DATA));
			this.setStatus(jsonobj.optInt(KEY_STATUS));
			this.setPublish(jsonobj.optString(KEY_PUBLISH));
			this.setUpdated(jsonobj.optString(KEY_UPDATED));
		}
		
		/**
		 * On JSONException the stack trace is printed and the object built so far is returned.
		 */
		public JSONObject toJsonObject(){
			JSONObject ret = new JSONObject();
			try {
				ret.put(KEY_ENTRY_ID, this.getEntryId());
				ret.put(KEY_GROUP_NAME, this.getGroupName());
				ret.put(KEY_PARENT_ID, this.getParentId());
				ret.put(KEY_WRITER_ID, this.getWriterId());
				ret.put(KEY_OWNER_ID, this.getOwnerId());
				ret.put(KEY_DATA, this.getData());
				ret.put(KEY_STATUS, this.getStatus());
				ret.put(KEY_PUBLISH, this.getPublish());
				ret.put(KEY_UPDATED, this.getUpdated());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return ret;
		}
	}
	
	/**
	 * idList must not be null. An empty list sends an empty entry_ids array, and ids keep the
	 * list's order.
	 */
	public static void getEntries(String groupName, ArrayList<String> idList,
			final OnGetEntriesComplete onComplete) {
		
		int requestId = CallbackRegistry.getInstance().push(onComplete);
		
		// Build a SocialAPI request json and send it.
		try {
			JSONObject jsonobj = new JSONObject();
			jsonobj.put("request_id", Integer.toString(requestId));
			jsonobj.put("namespace", Textdata.NAMESPACE);
			// The method is sent as an ordinal, so the order of JNIProxy.SocialAPIs must match
			// what the receiver expects.
			jsonobj.put("method", JNIProxy.SocialAPIs.JP_TEXTDATA_GET_ENTRIES.ordinal());
			
			// Generate an array of idstring
		    JSONArray idArr = new JSONArray();
		    Iterator<String> ite = idList.iterator();
		    while(ite.hasNext()){
		    	idArr.put(ite.next());
		    }
			
			jsonobj.put("group_name", groupName);
			jsonobj.put("entry_ids", idArr);
			
			MLog.v(TAG, "sending social api request:" + jsonobj.toString());
			JNIProxy.sendSocialAPIRequest(jsonobj.toString());
		} catch (Exception ignored) {
			MLog.e(TAG, "json serialize error:", ignored);
		}
	}
	
	/**
	 * textdataEntry must not be null. Its toJsonObject call runs inside the try, so a
	 * NullPointerException is logged, nothing is sent and the callback stays registered.
	 */
	public static void createEntry(String groupName, 
			   TextdataEntry textdataEntry,
		       final OnCreateEntryComplete onComplete) {
		
		int requestId = CallbackRegistry.getInstance().push(onComplete);
		
		// Build a SocialAPI request json and send it.
		try {
			JSONObject jsonobj = new JSONObject();
			jsonobj.put("request_id", Integer.toString(requestId));
			jsonobj.put("namespace", Textdata.NAMESPACE);
			jsonobj.put("method", JNIProxy.SocialAPIs.JP_TEXTDATA_CREATE_ENTRY.ordinal());
			jsonobj.put("group_name", groupName);
			jsonobj.put("entry", textdataEntry.toJsonObject());
			
			MLog.v(TAG, "sending social api request:" + jsonobj.toString());
			JNIProxy.sendSocialAPIRequest(jsonobj.toString());
		} catch (Exception ignored) {
			MLog.e(TAG, "json serialize error:", ignored);
		}
	}


	/**
	 * entryId is sent as its own field, apart from the id inside the entry, so both values reach
	 * the request.
	 */
	public static void updateEntry(String groupName, String entryId, TextdataEntry textdataEntry,
	       final OnUpdateEntryComplete onComplete) 
	{
		int requestId = CallbackRegistry.getInstance().push(onComplete);
		
		// Build a SocialAPI request json and send it.
		try {
			JSONObject jsonobj = new JSONObject();
			jsonobj.put("request_id", Integer.toString(requestId));
			jsonobj.put("namespace", Textdata.NAMESPACE);
			jsonobj.put("method", JNIProxy.SocialAPIs.JP_TEXTDATA_UPDATE_ENTRY.ordinal());
			jsonobj.put("group_name", groupName);
			jsonobj.put("entry", textdataEntry.toJsonObject());
			jsonobj.put("entry_id", entryId);

			MLog.v(TAG, "sending social api request:" + jsonobj.toString());
			JNIProxy.sendSocialAPIRequest(jsonobj.toString());
		} catch (Exception ignored) {
			MLog.e(TAG, "json serialize error:", ignored);
		}
	}

	/**
	 * No entry body is sent, only the group name and the entry id.
	 */
	public static void deleteEntry(String groupName, String entryId,
	       final OnUpdateEntryComplete onComplete) 
	{

		int requestId = CallbackRegistry.getInstance().push(onComplete);
		// Build a SocialAPI request json and send it.
		try {
			JSONObject jsonobj = new JSONObject();
			jsonobj.put("request_id", Integer.toString(requestId));
			jsonobj.put("namespace", Textdata.NAMESPACE);
			jsonobj.put("method", JNIProxy.SocialAPIs.JP_TEXTDATA_DELETE_ENTRY.ordinal());
			jsonobj.put("group_name", groupName);
			jsonobj.put("entry_id", entryId);

			MLog.v(TAG, "sending social api request:" + jsonobj.toString());
			JNIProxy.sendSocialAPIRequest(jsonobj.toString());
		} catch (Exception ignored) {
			MLog.e(TAG, "json serialize error:", ignored);
		}
	}

}
