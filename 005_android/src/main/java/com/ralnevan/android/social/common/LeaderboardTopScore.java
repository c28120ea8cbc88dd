/*
 * Holds one score entry: its display text, user id, rank and numeric value. Entries are filled by
 * the constructor, setters or fromJsonObject, whose fallbacks match the field initializers, so a
 * parsed entry with missing keys looks like a default-constructed one. toString renders all four
 * fields for logging.
 */
package com.ralnevan.android.social.common;

import org.json.JSONObject;

/**
 * Used in Leaderboard API, data members that are not filled keep their default values.
 * Each function that uses this data struct should specify a list of fields to retrieve, that are associated to a valid data member.
 */
public class LeaderboardTopScore {
    private String _displayValue = "";
    private String _userId = "";
    private int _rank = 0;
    private double _value = 0.0;

    public LeaderboardTopScore() {
    }

    public LeaderboardTopScore(String displayValue, String userId, int rank, double value) {
        this._displayValue = displayValue;
        this._userId = userId;
        this._rank = rank;
        this._value = value;
    }

    public LeaderboardTopScore(JSONObject obj) {
        fromJsonObject(obj);
    }

    public String getDisplayValue() {
        return _displayValue;
    }

    public String getUserId() {
        return _userId;
    }

    public int getRank() {
        return _rank;
    }

    public double getValue() {
        return _value;
    }

    public void setDisplayValue(String displayValue) {
        _displayValue = displayValue;
    }

    public void setUserId(String userId) {
        _userId = userId;
    }

    public void setRank(int rank) {
        _rank = rank;
    }

    public void setValue(double value) {
        _value = value;
    }

    /**
     * All four fields are overwritten. For {"userId":"u1","rank":3} the result is displayValue "",
     * userId "u1", rank 3, value 0.0, because rank and value fall back to 0 and 0.0.
     */
    public void fromJsonObject(JSONObject jsonObject) {
        _displayValue = jsonObject.optString("displayValue");
        _userId = jsonObject.optString("userId");
        _rank = jsonObject.optInt("rank", 0);
        _value = jsonObject.optDouble("value", 0.0);

    }

    @Override
    public String toString() {
        // Output has the form LeaderboardTopScore displayValue[..] userId[..] rank[..] value[..],
        // in field order.
        return new StringBuilder()
                .append("LeaderboardTopScore ")
                .append("displayValue[").append(_displayValue).append("] ")
                .append("userId[").append(_userId).append("] ")
                .append("rank[").append(_rank).append("] ")
                .append("value[").append(_value).append("]")
                .toString();

    }
}
