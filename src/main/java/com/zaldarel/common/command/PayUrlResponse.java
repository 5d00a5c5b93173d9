/*
 * Parses and writes a reply holding a result code "rc" and a URL string "pu". fromJson returns
 * null only when the text is not a JSON object. A missing key prints a trace and leaves the field
 * at its default, and toString omits "pu" when the URL is null.
 */
package com.zaldarel.common.command;

import org.json.JSONException;
import org.json.JSONObject;

public class PayUrlResponse extends BaseResponse {
    private String payUrl = null;

    public static PayUrlResponse fromJson(String json) {
        PayUrlResponse resp;

        try {
            resp = fromJsonObject(new JSONObject(json));
        } catch (JSONException e) {
            e.printStackTrace();
            resp = null;
        }

        return resp;
    }

    private static PayUrlResponse fromJsonObject(JSONObject o) {
        PayUrlResponse resp = new PayUrlResponse();

        try {
            resp.setResultCode(o.getInt("rc"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            resp.setPayUrl(o.getString("pu"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return resp;
    }

    private JSONObject toJsonObject() {
        JSONObject o = new JSONObject();

        try {
            o.put("rc", resultCode);

            if (payUrl != null)
                o.put("pu", payUrl);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return o;
    }

    public void setPayUrl(String payUrl) {
        this.payUrl = payUrl;
    }

    @Override
    public String toString() {
        return toJsonObject().toString();
    }
}
