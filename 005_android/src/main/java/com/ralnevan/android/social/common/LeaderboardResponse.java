/*
 * Holds one leaderboard's metadata in twelve fields whose JSON keys match the Leaderboard.Field
 * keys. It can be filled by the full constructor, by setters, or by fromJsonObject. Field
 * initializers give "", 0, false and 0.0 only to default-constructed objects, because
 * fromJsonObject overwrites every field whether or not its key is present. toString renders all
 * fields for logging.
 */
package com.ralnevan.android.social.common;

import org.json.JSONObject;

/**
 * Used in Leaderboard API, data members that are not filled will remain invalid.
 * Each function that uses this data struct should specify a list of fields to retrieve, the rest of the fields will not be filled.
 */
public class LeaderboardResponse {
    private String _id = "";
    private String _appId = "";
    private String _title = "";
    private String _scoreFormat = "";
    private int _scorePrecision = 0;
    private String _iconUrl = "";
    private boolean _allowLowerScore = false;
    private boolean _reverse = false;
    private boolean _archived = false;
    private double _defaultScore = 0.0;
    private String _published = "";
    private String _updated = "";

    public LeaderboardResponse() {
    }

    /**
     * Arguments are stored as given; a null string stays null and prints as "null" in toString.
     */
    public LeaderboardResponse(String id,
                               String appId,
                               String title,
                               String scoreFormat,
                               int scorePrecision,
                               String iconUrl,
                               boolean allowLowerScore,
                               boolean reverse,
                               boolean archived,
                               double defaultScore,
                               String published,
                               String updated
    ) {
        this._id = id;
        this._appId = appId;
        this._title = title;
        this._scoreFormat = scoreFormat;
        this._scorePrecision = scorePrecision;
        this._iconUrl = iconUrl;
        this._allowLowerScore = allowLowerScore;
        this._reverse = reverse;
        this._archived = archived;
        this._defaultScore = defaultScore;
        this._published = published;
        this._updated = updated;
    }

    /**
     * Delegates to fromJsonObject so parsing and later re-filling share one key mapping.
     */
    public LeaderboardResponse(JSONObject obj) {
        fromJsonObject(obj);
    }

    /**
     * Every field is reset from the object, so parsing a smaller object clears values set earlier.
     * The opt accessors do not throw on missing keys: strings fall back to "", ints to 0 and
     * booleans to false. For {"title":"Weekly"} this gives title "Weekly", id "", precision 0 and
     * reverse false.
     */
    public void fromJsonObject(JSONObject obj) {
        _id = obj.optString("id");
        _appId = obj.optString("appId");
        _title = obj.optString("title");
        _scoreFormat = obj.optString("scoreFormat");
        _scorePrecision = obj.optInt("scorePrecision");
        _iconUrl = obj.optString("iconUrl");
        _allowLowerScore = obj.optBoolean("allowLowerScore");
        _reverse = obj.optBoolean("reverse");
        _archived = obj.optBoolean("archived");
        // optDouble without a fallback returns NaN for a missing key, so an absent defaultScore
        // becomes NaN rather than the 0.0 initializer.
        _defaultScore = obj.optDouble("defaultScore");
        _published = obj.optString("published");
        _updated = obj.optString("updated");
    }

    public String getId() {
        return _id;
    }

    public String getAppId() {
        return _appId;
    }

    public String getTitle() {
        return _title;
    }

    public String getScoreFormat() {
        return _scoreFormat;
    }

    public int getScorePrecision() {
        return _scorePrecision;
    }

    public String getIconUrl() {
        return _iconUrl;
    }

    public boolean getAllowLowerScore() {
        return _allowLowerScore;
    }

    public boolean getReverse() {
        return _reverse;
    }

    public boolean getArchived() {
        return _archived;
    }

    public double getDefaultScore() {
        return _defaultScore;
    }

    public String getPublished() {
        return _published;
    }

    public String getUpdated() {
        return _updated;
    }

    public void setId(String id) {
        _id = id;
    }

    public void setAppId(String appId) {
        _appId = appId;
    }

    public void setTitle(String title) {
        _title = title;
    }

    public void setScoreFormat(String scoreFormat) {
        _scoreFormat = scoreFormat;
    }

    public void setScorePrecision(int scorePrecision) {
        _scorePrecision = scorePrecision;
    }

    public void setIconUrl(String iconUrl) {
        _iconUrl = iconUrl;
    }

    public void setAllowLowerScore(boolean allowLowerScore) {
        _allowLowerScore = allowLowerScore;
    }

    public void setReverse(boolean reverse) {
        _reverse = reverse;
    }

    public void setArchived(boolean archived) {
        _archived = archived;
    }

    public void setDefaultScore(double defaultScore) {
        _defaultScore = defaultScore;
    }

    public void setPublished(String published) {
        _published = published;
    }

    public void setUpdated(String updated) {
        _updated = updated;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("LeaderboardResponse ")
                .append("id[").append(_id).append("] ")
                .append("appId[").append(_appId).append("] ")
                .append("title[").append(_title).append("] ")
                .append("scoreFormat[").append(_scoreFormat).append("] ")
                .append("scorePrecision[").append(_scorePrecision).append("] ")
                .append("iconUrl[").append(_iconUrl).append("] ")
                .append("allowLowerScore[").append(_allowLowerScore).append("] ")
                .append("reverse[").append(_reverse).append("] ")
                .append("archived[").append(_archived).append("] ")
                .append("defaultScore[").append(_defaultScore).append("] ")
                .append("published[").append(_published).append("] ")
                .append("updated[").append(_updated).append("]");
        return sb.toString();
    }
}
