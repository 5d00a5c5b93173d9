/*
 * Parses and writes a reply holding a result code "rc" and a URL string under "pu", the same key
 * PayUrlResponse uses. fromJson returns null only for text that is not a JSON object. Missing keys
 * print a trace and leave the defaults, and toString omits "pu" when the URL is null.
 */
package com.zaldarel.common.command;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentUrlResponse extends BaseResponse {
    private String paymentUrl = null;

    public static PaymentUrlResponse fromJson(String json) {
        PaymentUrlResponse resp;

        try {
            resp = fromJsonObject(new JSONObject(json));
        } catch (JSONException e) {
            e.printStackTrace();
            resp = null;
        }

        return resp;
    }

    private static PaymentUrlResponse fromJsonObject(JSONObject o) {
        PaymentUrlResponse resp = new PaymentUrlResponse();

        try {
            resp.setResultCode(o.getInt("rc"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            resp.setPaymentUrl(o.getString("pu"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return resp;
    }

    private JSONObject toJsonObject() {
        JSONObject o = new JSONObject();

        try {
            o.put("rc", resultCode);

            if (paymentUrl != null)
                o.put("pu", paymentUrl);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return o;
    }

    public void setPaymentUrl(String paymentUrl) {
        this.paymentUrl = paymentUrl;
    }

    @Override
    public String toString() {
        return toJsonObject().toString();
    }
}
