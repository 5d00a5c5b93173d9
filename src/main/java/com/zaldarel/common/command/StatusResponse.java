/*
 * Parses and writes a reply holding only the two result codes, "rc" and "rc2", both written on
 * every toString. fromJson returns null only for text that is not a JSON object.
 */
package com.zaldarel.common.command;

import org.json.JSONException;
import org.json.JSONObject;

public class StatusResponse extends BaseResponse {
    public static StatusResponse fromJson(String json) {
        StatusResponse resp;

        try {
            resp = fromJsonObject(new JSONObject(json));
        } catch (JSONException e) {
            e.printStackTrace();
            resp = null;
        }

        return resp;
    }

    private static StatusResponse fromJsonObject(JSONObject o) {
        StatusResponse resp = new StatusResponse();

        // Both codes share one try block, so a missing "rc" also skips "rc2" and both stay -1.
        try {
            resp.setResultCode(o.getInt("rc"));
            resp.setSecondaryResultCode(o.getInt("rc2"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return resp;
    }

    private JSONObject toJsonObject() {
        JSONObject o = new JSONObject();

        try {
            o.put("rc", resultCode);
            o.put("rc2", secondaryResultCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return o;
    }

    @Override
    public String toString() {
        return toJsonObject().toString();
    }
}
