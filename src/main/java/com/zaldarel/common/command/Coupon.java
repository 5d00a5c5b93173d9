/*
 * Holds a coupon's code, percent, quantity and validity flag and converts it to and from a JSON
 * object with one-letter keys. fromJson and toJson use the same four keys, so a coupon written by
 * one reads back through the other.
 */
package com.zaldarel.common.command;

import org.json.JSONException;
import org.json.JSONObject;

public class Coupon
{
    private String code;
    private boolean valid;
    private int percent;
    private int quantity = 0;

    /**
     * Each key is read in its own try block. A missing or wrongly typed key only leaves that field
     * at its default (quantity 0, code null, percent 0, valid false), and the other fields still
     * load.
     */
    public static Coupon fromJson(JSONObject json)
    {
        Coupon coupon = new Coupon();
        try
        {
            coupon.setQuantity(json.getInt("c"));
        }
        catch (JSONException exc)
        {
        }
        try
        {
            coupon.setCode(json.getString("i"));
        }
        catch (JSONException exc)
        {
        }
        try
        {
            coupon.setPercent(json.getInt("p"));
        }
        catch (JSONException exc)
        {
        }
        try
        {
            coupon.setValid(json.getBoolean("v"));
        }
        catch (JSONException exc)
        {
        }
        return coupon;
    }

//setter
    public void setQuantity(int quantity)
    {
        this.quantity = quantity;
    }

    public void setCode(String code)
    {
        this.code = code;
    }

    public void setPercent(int percent)
    {
        this.percent = percent;
    }

    public void setValid(boolean valid)
    {
        this.valid = valid;
    }

//public methods
    public JSONObject toJson()
    {
        final JSONObject json = new JSONObject();
        try
        {
            json.put("c", quantity);
            json.put("i", code);
            json.put("p", percent);
            json.put("v", valid);
        }
        catch (JSONException exc)
        {
            exc.printStackTrace();
        }
        return json;
    }
}
