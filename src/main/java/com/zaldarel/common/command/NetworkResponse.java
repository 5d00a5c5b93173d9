/*
 * Parses and writes a reply holding a result code "rc", a one-byte connection result "cr" and a
 * numeric network time "net". Each key is read in its own try block, so a missing one prints a
 * trace and keeps its default: -1 for the code and 0 for the other two. fromJson returns null only
 * for text that is not a JSON object.
 */
package com.zaldarel.common.command;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkResponse extends BaseResponse {
    private byte connectionResult = 0;
    private long networkTime = 0l;

    public static NetworkResponse fromJson(String json) {
        NetworkResponse resp;

        try {
            resp = fromJsonObject(new JSONObject(json));
        } catch (JSONException e) {
            e.printStackTrace();
            resp = null;
        }

        return resp;
    }

    private static NetworkResponse fromJsonObject(JSONObject o) {
        NetworkResponse resp = new NetworkResponse();

        try {
            resp.setResultCode(o.getInt("rc"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            // The cast keeps the low 8 bits of the parsed int, so 300 becomes 44 and 200 becomes
            // -56.
            resp.setConnectionResult((byte)o.getInt("cr"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            resp.setNetworkTime(o.getLong("net"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return resp;
    }

    private JSONObject toJsonObject() {
        JSONObject o = new JSONObject();

        try {
            o.put("rc", resultCode);
            // The byte widens to an int when put, so a connection result of -56 is written as -56
            // and reads back unchanged.
            o.put("cr", connectionResult);
            o.put("net", networkTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return o;
    }

    public byte getConnectionResult() {
        return connectionResult;
    }

    public void setNetworkTime(long networkTime) {
        this.networkTime = networkTime;
    }

    public void setConnectionResult(byte connectionResult) {
        this.connectionResult = connectionResult;
    }

    @Override
    public String toString() {
        return toJsonObject().toString();
    }
}
