/*
 * Collects login values (username, current and new password, and a numeric verification code) and
 * turns them into a JSON object for a request's credentials.
 */
package com.zaldarel.common.command;

import org.json.JSONException;
import org.json.JSONObject;

public class Credentials
{
    private String username = null;
    private String password = null;
    private String newPassword = null;
    private int verificationCode = 0;

    public void setNewPassword(String newPassword)
    {
        this.newPassword = newPassword;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    public void setUsername(String username)
    {
        this.username = username;
    }

    public void setVerificationCode(int verificationCode)
    {
        this.verificationCode = verificationCode;
    }

    /**
     * org.json drops a key whose value is null, so unset strings are left out. vc is always
     * written and is 0 when never set.
     */
    public JSONObject toJson()
    {
        final JSONObject json = new JSONObject();
        try
        {
            json.put("un", username);
            json.put("p", password);
            json.put("np", newPassword);
            json.put("vc", verificationCode);
        }
        catch (JSONException exc)
        {
            exc.printStackTrace();
        }
        return json;
    }
}
