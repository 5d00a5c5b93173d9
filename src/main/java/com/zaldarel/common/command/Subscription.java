/*
 * Holds a subscription's SKU, vendor, auto-renewal flag and date, and converts it to and from JSON
 * with full-word keys. The date is stored as epoch milliseconds and the vendor as its enum
 * constant name.
 */
package com.zaldarel.common.command;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Subscription
{
    private String sku;
    private boolean autoRenewal;
    private Date date;
    private Vendor vendor;

    public static Subscription fromJson(JSONObject json)
    {
        Subscription subscription = new Subscription();
        // All four keys share one try block, so the first missing or mistyped key stops the rest;
        // for example, a missing vendor leaves vendor, autoRenewal and date unset. A vendor string
        // that matches no constant makes valueOf throw IllegalArgumentException, which this catch
        // does not handle.
        try
        {
            subscription.setSku(json.getString("sku"));
            subscription.setVendor(Vendor.valueOf(json.getString("vendor")));
            subscription.setAutoRenewal(json.getBoolean("autoRenewal"));
            subscription.setDate(new Date(json.getLong("date")));
        }
        catch (JSONException exc)
        {
            exc.printStackTrace();
        }
        return subscription;
    }

  //getter

    public Date getDate()
    {
        return date;
    }

    public String getSku()
    {
        return this.sku;
    }

    public Vendor getVendor()
    {
        return this.vendor;
    }

    public boolean isAutoRenewal()
    {
        return autoRenewal;
    }

    public void setAutoRenewal(boolean autoRenewal)
    {
        this.autoRenewal = autoRenewal;
    }

    public void setDate(Date date)
    {
        this.date = date;
    }

    public JSONObject toJson()
    {
        JSONObject json = new JSONObject();
        try
        {
            json.put("sku", sku);
            // vendor and date must be set before this call, because a null in either throws
            // NullPointerException out of toJson.
            json.put("vendor", vendor.name());
            json.put("autoRenewal", autoRenewal);
            json.put("date", date.getTime());
        }
        catch (JSONException exc)
        {
        }
        return json;
    }

    @Override
    public String toString()
    {
        return toJson().toString();
    }

    public void setSku(String sku)
    {
        this.sku = sku;
    }

    public void setVendor(Vendor vendor)
    {
        this.vendor = vendor;
    }

    public static enum Vendor
    {
        appleAppStore,
        bundled_soh,
        coinbase,
        diamission,
        free,
        googlePlayStore,
        paypal,
        shopify,
        stripe,
        zaldarel
    }
}
