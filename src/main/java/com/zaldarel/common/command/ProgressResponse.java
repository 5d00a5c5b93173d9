/*
 * Parses and writes a reply holding a result code "rc" and an integer progress "pr". Both start at
 * -1. fromJson returns null only for text that is not a JSON object, and toString always writes
 * both keys.
 */
package com.zaldarel.common.command;

import org.json.JSONException;
import org.json.JSONObject;

public class ProgressResponse extends BaseResponse {
    private int progress = -1;

    public static ProgressResponse fromJson(String json) {
        ProgressResponse resp;

        try {
            resp = fromJsonObject(new JSONObject(json));
        } catch (JSONException e) {
            e.printStackTrace();
            resp = null;
        }

        return resp;
    }

    private static ProgressResponse fromJsonObject(JSONObject o) {
        ProgressResponse resp = new ProgressResponse();

        // Both reads share one try block. A missing "rc" skips the "pr" read, leaving progress at
        // -1, while a missing "pr" still keeps the parsed code.
        try {
            resp.setResultCode(o.getInt("rc"));
            resp.setProgress(o.getInt("pr"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return resp;
    }

    private JSONObject toJsonObject() {
        JSONObject o = new JSONObject();

        try {
            o.put("rc", resultCode);
            o.put("pr", progress);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return o;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    @Override
    public String toString() {
        return toJsonObject().toString();
    }
}
