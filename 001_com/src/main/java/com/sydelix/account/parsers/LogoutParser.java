/*
 * Turns a logout JSON reply into a LogoutResponse, reading only sdk_chk_type and only when
 * present; all other keys are ignored.
 */
package com.sydelix.account.parsers;

import com.sydelix.account.model.LogoutResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class LogoutParser implements Parser<LogoutResponse>{

    @Override
    public LogoutResponse parse(JSONObject json) throws JSONException {

        LogoutResponse obj = new LogoutResponse();

        if (json.has("sdk_chk_type")) {
            obj.setSdkChkType(json.getString("sdk_chk_type"));
        }

        return obj;
    }

}
