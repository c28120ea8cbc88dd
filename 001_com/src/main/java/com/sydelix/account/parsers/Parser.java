package com.sydelix.account.parsers;

import com.sydelix.account.model.BaseType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One parser per response type. T must extend BaseType.
 */
public interface Parser<T extends BaseType> {
	
	/**
     * Parses a JSON response into a T object.
     * 
     * @param json 
     * 			  The JSON response.
     * @return The parsed T object
     * @throws JSONException
     *             If the JSON cannot be read.
     */	
	public T parse(JSONObject json) throws JSONException;
	
}
