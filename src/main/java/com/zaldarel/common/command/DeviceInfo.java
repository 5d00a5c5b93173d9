/*
 * Describes the sending device. The constructor fills the operating system name and version from
 * the JVM's system properties, and setters add an ID, name, model and avatar. toJson packs all of
 * it into a compact JSON object, and toString returns that object's text.
 */
package com.zaldarel.common.command;

import org.json.JSONException;
import org.json.JSONObject;

import app.net.util.HexCodec;

public class DeviceInfo
{
    private byte[] avatar = null;
    private String osName = null;
    private String osVersion = null;
    private String deviceId = null;
    private String deviceName = null;
    private String deviceModel = null;

    public DeviceInfo(byte[] avatar)
    {
        setAvatar(avatar);
        setOsName(System.getProperty("os.name"));
        setOsVersion(System.getProperty("os.version"));
    }

    //getter
    public String getDeviceId()
    {
        return deviceId;
    }

    //setter
    public void setAvatar(byte[] avatar)
    {
        this.avatar = avatar;
    }

    public void setDeviceId(String deviceId)
    {
        this.deviceId = deviceId;
    }

    public void setDeviceModel(String deviceModel)
    {
        this.deviceModel = deviceModel;
    }

    public void setDeviceName(String deviceName)
    {
        this.deviceName = deviceName;
    }

    public void setOsName(String osName)
    {
        this.osName = osName;
    }

    public void setOsVersion(String osVersion)
    {
        this.osVersion = osVersion;
    }

    public JSONObject toJson()
    {
        final JSONObject json = new JSONObject();
        try
        {
            json.put("on", osName);
            json.put("ov", osVersion);
            // The avatar bytes are sent as a hex string from HexCodec, and a null or zero-length
            // avatar leaves the av key out entirely.
            if (avatar != null && avatar.length > 0)
            {
                json.put("av", HexCodec.toHex(avatar));
            }
            // The optional fields are written only when set. on and ov are put unconditionally,
            // but a property missing from the JVM gives null, and org.json then leaves that key
            // out.
            if (deviceName != null)
            {
                json.put("dn", deviceName);
            }
            if (deviceModel != null)
            {
                json.put("dm", deviceModel);
            }
            if (deviceId != null)
            {
                json.put("di", deviceId);
            }
        }
        catch (JSONException exc)
        {
            exc.printStackTrace();
        }
        return json;
    }

    @Override
    public String toString()
    {
        return toJson().toString();
    }
}
