/*
 * Parses and writes a reply holding a result code under "rc" and a secret string under
 * "clientSecret". fromJson returns null only when the text is not a JSON object. A missing key
 * prints a stack trace and leaves its field at the default, and toString gives the JSON with
 * "clientSecret" omitted when null.
 */
package com.zaldarel.common.command;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientSecretResponse extends BaseResponse {
    private String clientSecret = null;

    public static ClientSecretResponse fromJson(String json) {
        ClientSecretResponse resp;

        try {
            resp = fromJsonObject(new JSONObject(json));
        } catch (JSONException e) {
            e.printStackTrace();
            resp = null;
        }

        return resp;
    }

    /**
     * Only "rc" and "clientSecret" are read, so the secondary result code keeps its initial -1.
     */
    private static ClientSecretResponse fromJsonObject(JSONObject o) {
        ClientSecretResponse resp = new ClientSecretResponse();

        try {
            resp.setResultCode(o.getInt("rc"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            resp.setClientSecret(o.getString("clientSecret"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return resp;
    }

    private JSONObject toJsonObject() {
        JSONObject o = new JSONObject();

        try {
            o.put("rc", resultCode);

            if (clientSecret != null)
                o.put("clientSecret", clientSecret);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return o;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    @Override
    public String toString() {
        return toJsonObject().toString();
    }
}
