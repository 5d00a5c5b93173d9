/*
 * Parses and writes a reply holding a result code and one nested coupon, built through
 * Coupon.fromJson and written through Coupon.toJson. fromJson returns null only for text that is
 * not a JSON object. Each key is read in its own try block, so a missing coupon still yields a
 * response with its result code.
 */
package com.zaldarel.common.command;

import org.json.JSONException;
import org.json.JSONObject;

public class CouponResponse extends BaseResponse {
    private Coupon coupon = null;

    public static CouponResponse fromJson(String json) {
        CouponResponse resp;

        try {
            resp = fromJsonObject(new JSONObject(json));
        } catch (JSONException e) {
            e.printStackTrace();
            resp = null;
        }

        return resp;
    }

    private static CouponResponse fromJsonObject(JSONObject o) {
        CouponResponse resp = new CouponResponse();

        try {
            resp.setResultCode(o.getInt("rc"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            // org.json throws when "coupon" is missing or not an object, so the catch prints a
            // trace and coupon stays null.
            JSONObject jc = o.getJSONObject("coupon");

            if (jc != null) {
                resp.setCoupon(Coupon.fromJson(jc));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return resp;
    }

    private JSONObject toJsonObject() {
        JSONObject o = new JSONObject();

        try {
            o.put("rc", resultCode);

            if (coupon != null)
                o.put("coupon", coupon.toJson());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return o;
    }

    public void setCoupon(Coupon coupon) {
        this.coupon = coupon;
    }

    @Override
    public String toString() {
        return toJsonObject().toString();
    }
}
