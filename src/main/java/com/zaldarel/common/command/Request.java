/*
 * Assembles one outgoing request as a JSON object. Common keys come from the request type, device
 * info, credentials, header, proxy, origin and country codes, flags and group IDs. The numeric
 * type then selects one extra block (1, 2, 6, 7, 8, 9 or 10), and each block reads its own fields.
 * Setters fill the fields, toJson or toString produce the message, and buildJson does all the
 * work.
 */
package com.zaldarel.common.command;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import app.net.util.HexCodec;
import app.platform.ProxyConfig;
import app.server.ModelBase;

public class Request
{
    /**
     * type starts at -1, which matches none of the type-specific blocks, so an unset request
     * carries only the common keys.
     */
    private int type = -1;
    private String resendCodeId = null;
    private DeviceInfo deviceInfo = null;
    private Credentials credentials = null;
    private String requestId = null;
    private List<Integer> groupIds = new LinkedList<Integer>();
    private CommandType command = CommandType.login;
    private boolean versionVerified = false;
    private boolean retry = false;
    private String countryCode = null;
    private ModelBase header = null;
    private ProxyConfig proxy = null;
    private String originCode = null;
    private ItemDetails profile = null;
    private Frame frame = null;
    private String errorInfo = null;
    private String errorCode = null;
    private String code = null;
    private JsonSerializable session = null;
    private String payload;

    /**
     * includeCredentials and setResendCode gate the c and rci keys, and toJson passes true for
     * both. Every put sits in its own try block, so a failure is caught and at most printed. Only
     * that key is lost, and the remaining keys are still written.
     */
    private JSONObject buildJson(boolean includeCredentials, boolean setResendCode)
    {
        final JSONObject json = new JSONObject();
        try
        {
            json.put("rt", type);
        }
        catch (JSONException exc)
        {
        }
        if (resendCodeId != null && setResendCode)
        {
            try
            {
                json.put("rci", resendCodeId);
            }
            catch (JSONException exc)
            {
            }
        }
        if (deviceInfo != null)
        {
            try
            {
                json.put("ai", deviceInfo.toJson());
            }
            catch (JSONException exc)
            {
                exc.printStackTrace();
            }
        }
        if (credentials != null && includeCredentials)
        {
            try
            {
                json.put("c", credentials.toJson());
            }
            catch (JSONException exc)
            {
                exc.printStackTrace();
            }
        }
        if (header != null)
        {
            try
            {
                // The header's toString is parsed back into a JSONObject, so it must produce JSON
                // object text. Anything else throws a JSONException here, and the h key is
                // omitted.
                json.put("h", new JSONObject(header.toString()));
            }
            catch (JSONException exc)
            {
                exc.printStackTrace();
            }
        }
        if (proxy != null)
        {
            try
            {
                json.put("pr", proxy.toString());
            }
            catch (JSONException exc)
            {
                exc.printStackTrace();
            }
        }
        if (originCode != null)
        {
            try
            {
                json.put("oc", originCode);
            }
            catch (JSONException exc)
            {
                exc.printStackTrace();
            }
        }
        try
        {
            // vv and r are written on every request and default to false.
            json.put("vv", versionVerified);
            if (countryCode != null)
            {
                json.put("cc", countryCode);
            }
        }
        catch (JSONException exc)
        {
            exc.printStackTrace();
        }
        try
        {
            json.put("r", retry);
        }
        catch (JSONException exc)
        {
            exc.printStackTrace();
        }
        // Each ID is followed by a comma, including the last, so IDs 3 and 5 give "3,5,". An empty
        // list leaves gi out.
        if (groupIds != null && groupIds.size() > 0)
        {
            try
            {
                String joined = "";
                for (final Integer id: groupIds)
                {
                    joined += (id.intValue() + ",");
                }
                json.put("gi", joined);
            }
            catch (JSONException exc)
            {
                exc.printStackTrace();
            }
        }

        // For type 1, a null requestId makes org.json drop ri rather than store null.
        if (getType() == 1)
        {
            try
            {
                json.put("ri", requestId);
            }
            catch (JSONException exc)
            {
                exc.printStackTrace();
            }
        }
        // cmd carries the enum constant's name, e.g. modifyPassword. If no command was set, the
        // field's initial value sends login.
        if (getType() == 2)
        {
            try
            {
                json.put("cmd", command.name());
            }
            catch (JSONException exc)
            {
                exc.printStackTrace();
            }
        }
        // Type 6 requires a profile. Calling profile.toJson on null throws NullPointerException,
        // which this JSONException catch does not handle, so it reaches the caller.
        if (getType() == 6)
        {
            try
            {
                json.put("p", profile.toJson());
            }
            catch (JSONException exc)
            {
                exc.printStackTrace();
            }
        }
        if (getType() == 7)
        {
            try
            {
                if (frame != null)
                {
                    // The frame's bytes travel as a hex string, and Frame.toBytes needs all its
                    // parts set before this runs.
                    json.put("crr", HexCodec.toHex(frame.toBytes()));
                }
                if (errorCode != null)
                {
                    json.put("ce", errorCode);
                }
                if (errorInfo != null)
                {
                    json.put("eri", errorInfo);
                }
            }
            catch (JSONException exc)
            {
                exc.printStackTrace();
            }
        }
        // Types 8 and 10 both send code under co, and type 10 also adds payload under pp. Each key
        // is written only when non-null.
        if (getType() == 8)
        {
            try
            {
                if (code != null)
                {
                    json.put("co", code);
                }
            }
            catch (JSONException exc)
            {
                exc.printStackTrace();
            }
        }
        // Type 9 nests the session's own JSON under s, and a null session leaves the key out.
        if (getType() == 9)
        {
            try
            {
                if (session != null)
                {
                    json.put("s", session.toJson());
                }
            }
            catch (JSONException exc)
            {
                exc.printStackTrace();
            }
        }
        if (getType() == 10)
        {
            try
            {
                if (code != null)
                {
                    json.put("co", code);
                }
            }
            catch (JSONException exc)
            {
            }
            try
            {
                if (payload != null)
                {
                    json.put("pp", payload);
                }
            }
            catch (JSONException exc)
            {
                exc.printStackTrace();
            }
        }

        return json;
    }

//getter
    public int getType()
    {
        return this.type;
    }

    //setter
    public void setDeviceInfo(DeviceInfo deviceInfo)
    {
        this.deviceInfo = deviceInfo;
    }

    public void setCommand(CommandType command)
    {
        this.command = command;
    }

    public void setCountryCode(String countryCode)
    {
        this.countryCode = countryCode;
    }

    public void setCredentials(Credentials credentials)
    {
        this.credentials = credentials;
    }

    public void setOriginCode(String originCode)
    {
        this.originCode = originCode;
    }

    public void setProfile(ItemDetails profile)
    {
        this.profile = profile;
    }

    /**
     * The retry flag is still sent as r on every request, even though this setter is deprecated.
     */
    @Deprecated
    public void setRetry(boolean retry)
    {
        this.retry = retry;
    }

    public void setType(int type)
    {
        this.type = type;
    }

    public void setVersionVerified(boolean versionVerified)
    {
        this.versionVerified = versionVerified;
    }

    /**
     * Always includes the credentials and the resend code ID when they are present.
     */
    public JSONObject toJson()
    {
        return buildJson(true, true);
    }

    @Override
    public String toString()
    {
        return toJson().toString();
    }
}
