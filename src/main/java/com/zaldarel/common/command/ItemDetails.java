/*
 * Carries the details of an item, such as titles, author, status, country codes, language and
 * flags, and serializes them to a JSON object with short keys. toString returns that JSON text.
 */
package com.zaldarel.common.command;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemDetails
{
    private String additionalEdition;
    private boolean restricted = false;
    private String language = null;
    private String title;
    private String originalTitle;
    private String author;
    private String status;
    private String category = null;
    private String productName;
    private String countryCode;
    private String secondaryCountryCode;
    private String otherType = null;
    private String error;
    private int mode = 0;
    private boolean sdxSupported = false;

    //setter
    public void setError(String error)
    {
        this.error = error;
    }

    public void setOtherType(String otherType)
    {
        this.otherType = otherType;
    }

    public void setOriginalTitle(String originalTitle)
    {
        this.originalTitle = originalTitle;
    }

    public void setStatus(String status)
    {
        this.status = status;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    /**
     * Most text fields are written only when non-null. ti and s are put directly, but org.json
     * removes a key for a null value, so they too vanish when unset. The booleans r and sdx and
     * the integer md are always present, with false, false and 0 as defaults.
     */
    public JSONObject toJson()
    {
        JSONObject json = new JSONObject();
        try
        {
            json.put("ti", title);
            if (originalTitle != null)
            {
                json.put("oti", originalTitle);
            }
            if (error != null)
            {
                json.put("e", error);
            }
            if (author != null)
            {
                json.put("au", author);
            }
            json.put("s", this.status);
            if (productName != null)
            {
                json.put("pn", productName);
            }
            json.put("r", restricted);
            json.put("md", mode);
            if (countryCode != null)
            {
                json.put("cc", countryCode);
            }
            if (secondaryCountryCode != null)
            {
                json.put("cc2", secondaryCountryCode);
            }
            if (additionalEdition != null)
            {
                json.put("ae", additionalEdition);
            }
            if (language != null)
            {
                json.put("l", language);
            }
            if (category != null)
            {
                json.put("c", category);
            }
            if (otherType != null)
            {
                json.put("ot", otherType);
            }
            json.put("sdx", sdxSupported);

        }
        catch (JSONException exc)
        {
        }
        // A JSONException is swallowed silently, so the caller gets whatever keys were put before
        // the failure.
        return json;
    }

    /**
     * Renders the same object as toJson, so the text shows exactly the keys toJson writes.
     */
    @Override
    public String toString()
    {
        return toJson().toString();
    }
}
