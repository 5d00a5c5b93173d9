/*
 * Describes a network endpoint: local and public IPv4 and IPv6 addresses, country, location,
 * provider, geodata and lookup results. fromJson and toJson share ten short keys (i4, i6, p4, p6,
 * cc, rc, l, p, pr, rt), so only those fields survive a round trip. Label, network, gateway, mask,
 * latitude, longitude, region, organization, timezone, domain and reverse DNS stay in memory only.
 * clone copies every field, and scrambleIpv4 rewrites the stored IPv4 text in place, so toJson and
 * clone see the scrambled form afterward.
 */
package com.zaldarel.common.command;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkInfo
{
    /**
     * Addresses are held as text, and scrambleIpv4 parses ipv4 and writes a new text form back.
     */
    private String ipv4 = null;
    private String ipv6 = null;
    private String publicIpv4 = null;
    private String publicIpv6 = null;
    private String countryCode = null;
    /**
     * resultCode and requestType default to 0 and, unlike the string fields, are always
     * serialized.
     */
    private int resultCode = 0;
    private String platform = null;
    private String provider = null;
    private String location = null;
    private String label = null;
    private String network = null;
    private String gateway = null;
    private String mask = null;
    /**
     * Latitude and longitude are floats defaulting to 0. clone copies them, but they are never
     * written to JSON.
     */
    private float latitude = 0;
    private float longitude = 0;
    private String region = null;
    private String organization = null;
    private String timezone = null;
    private String domain = null;
    private String reverseDns = null;
    private int requestType = 0;

    /**
     * Each key is tried separately, so a missing or wrongly typed entry leaves only that field at
     * its default. An empty JSON object yields an instance with null strings and zero codes.
     */
    public static NetworkInfo fromJson(JSONObject json)
    {
        NetworkInfo networkInfo = new NetworkInfo();
        try
        {
            networkInfo.setIpv4(json.getString("i4"));
        }
        catch (JSONException exc)
        {
        }
        try
        {
            networkInfo.setIpv6(json.getString("i6"));
        }
        catch (JSONException exc)
        {
        }
        try
        {
            networkInfo.setPublicIpv4(json.getString("p4"));
        }
        catch (JSONException exc)
        {
        }
        try
        {
            networkInfo.setPublicIpv6(json.getString("p6"));
        }
        catch (JSONException exc)
        {
        }
        try
        {
            networkInfo.setCountryCode(json.getString("cc"));
        }
        catch (JSONException exc)
        {
        }
        // A value that can't be read as an int leaves resultCode at 0.
        try
        {
            networkInfo.setResultCode(json.getInt("rc"));
        }
        catch (JSONException exc)
        {
        }
        try
        {
            networkInfo.setLocation(json.getString("l"));
        }
        catch (JSONException exc)
        {
        }
        try
        {
            networkInfo.setPlatform(json.getString("p"));
        }
        catch (JSONException exc)
        {
        }
        try
        {
            networkInfo.setProvider(json.getString("pr"));
        }
        catch (JSONException exc)
        {
        }
        try
        {
            networkInfo.setRequestType(json.getInt("rt"));
        }
        catch (JSONException exc)
        {
        }
        return networkInfo;
    }

  //setter
    public void setLabel(String label)
    {
        this.label = label;
    }

    public void setIpv4(String ipv4)
    {
        this.ipv4 = ipv4;
    }

    public void setIpv6(String ipv6)
    {
        this.ipv6 = ipv6;
    }

    public void setMask(String mask)
    {
        this.mask = mask;
    }

    public void setLatitude(float latitude)
    {
        this.latitude = latitude;
    }

    public void setLocation(String location)
    {
        this.location = location;
    }

    public void setLongitude(float longitude)
    {
        this.longitude = longitude;
    }

    public void setRegion(String region)
    {
        this.region = region;
    }

    public void setPublicIpv4(String publicIpv4)
    {
        this.publicIpv4 = publicIpv4;
    }

    public void setPublicIpv6(String publicIpv6)
    {
        this.publicIpv6 = publicIpv6;
    }

    public void setPlatform(String platform)
    {
        this.platform = platform;
    }

    public void setProvider(String provider)
    {
        this.provider = provider;
    }

    public void setTimezone(String timezone)
    {
        this.timezone = timezone;
    }

    public void setResultCode(int resultCode)
    {
        this.resultCode = resultCode;
    }

    public void setOrganization(String organization)
    {
        this.organization = organization;
    }

    public void setRequestType(int requestType)
    {
        this.requestType = requestType;
    }

    public void setDomain(String domain)
    {
        this.domain = domain;
    }

    public void setReverseDns(String reverseDns)
    {
        this.reverseDns = reverseDns;
    }

    /**
     * Strings are written only when non-null, while rc and rt are always present. A default
     * instance therefore serializes to just those two codes, both 0.
     */
    public JSONObject toJson()
    {
        JSONObject json = new JSONObject();
        try
        {
            if (ipv4 != null)
            {
                json.put("i4", ipv4);
            }
            if (ipv6 != null)
            {
                json.put("i6", ipv6);
            }
            if (publicIpv4 != null)
            {
                json.put("p4", publicIpv4);
            }
            if (publicIpv6 != null)
            {
                json.put("p6", publicIpv6);
            }
            if (countryCode != null)
            {
                json.put("cc", countryCode);
            }
            json.put("rc", resultCode);
            if (location != null)
            {
                json.put("l", location);
            }
            if (platform != null)
            {
                json.put("p", platform);
            }
            if (provider != null)
            {
                json.put("pr", provider);
            }
            json.put("rt", requestType);
        }
        catch (JSONException exc)
        {
            exc.printStackTrace();
        }
        return json;
    }

    // Each byte from the last down to the second is XORed with the byte before it,
    // then the first byte is XORed with a fixed value.
    public void scrambleIpv4() throws UnknownHostException
    {
        // A null ipv4 leaves the object unchanged. InetAddress.getByName accepts a literal or a
        // host name, and a name triggers a DNS lookup. An unresolvable name throws
        // UnknownHostException out of this method and leaves ipv4 untouched.
        if (ipv4 != null)
        {
            final InetAddress inet = InetAddress.getByName(ipv4);
            // getAddress yields four bytes for an IPv4 literal and sixteen for an IPv6 literal,
            // and the loop below handles either length.
            final byte[] rawBytes = inet.getAddress();
            for (int i = (rawBytes.length - 1); i > 0; --i)
            {
                rawBytes[i] = (byte)(rawBytes[i] ^ rawBytes[i-1]);
            }
            // Continuing the example, 0x6a is 106 and 106^10 is 96, giving [96,10,0,1], which
            // getHostAddress renders as 96.10.0.1.
            rawBytes[0] = (byte)(0x6a ^ rawBytes[0]);
            // getByAddress with a raw array does no lookup, and its result replaces the original
            // text. Calling this a second time scrambles the scrambled value again rather than
            // restoring it: [96,10,0,1] becomes [10,106,10,1].
            ipv4 = InetAddress.getByAddress(rawBytes).getHostAddress();
        }
    }
//getter

    public String getNetwork()
    {
        return this.network;
    }

    public String getGateway()
    {
        return this.gateway;
    }

    //public method
    @Override
    public Object clone()
    {
        // Builds a new instance through the setters rather than Object.clone and copies all
        // twenty-one fields, including those toJson leaves out. Strings are shared by reference,
        // so setting a field on one copy never affects the other.
        NetworkInfo clone = new NetworkInfo();
        clone.setIpv4(getIpv4());
        clone.setLabel(getLabel());
        clone.setNetwork(getNetwork());
        clone.setCountryCode(getCountryCode());
        clone.setGateway(getGateway());
        clone.setMask(getMask());
        clone.setLatitude(getLatitude());
        clone.setLongitude(getLongitude());
        clone.setRegion(getRegion());
        clone.setOrganization(getOrganization());
        clone.setTimezone(getTimezone());
        clone.setDomain(getDomain());
        clone.setReverseDns(getReverseDns());
        clone.setPublicIpv4(getPublicIpv4());
        clone.setResultCode(getResultCode());
        clone.setIpv6(getIpv6());
        clone.setPublicIpv6(getPublicIpv6());
        clone.setLocation(getLocation());
        clone.setPlatform(getPlatform());
        clone.setProvider(getProvider());
        clone.setRequestType(getRequestType());
        return clone;
    }

    //getter
    public String getCountryCode()
    {
        return this.countryCode;
    }

    public String getLabel()
    {
        return this.label;
    }

    public String getIpv4()
    {
        return this.ipv4;
    }

    public String getIpv6()
    {
        return this.ipv6;
    }

    public String getMask()
    {
        return this.mask;
    }

    public float getLatitude()
    {
        return this.latitude;
    }

    public String getLocation()
    {
        return this.location;
    }

    public float getLongitude()
    {
        return this.longitude;
    }

    public String getRegion()
    {
        return this.region;
    }

    public String getPublicIpv4()
    {
        return this.publicIpv4;
    }

    public String getPublicIpv6()
    {
        return this.publicIpv6;
    }

    public String getPlatform()
    {
        return this.platform;
    }

    public String getProvider()
    {
        return this.provider;
    }

    public String getTimezone()
    {
        return this.timezone;
    }

    public int getResultCode()
    {
        return this.resultCode;
    }

    public String getOrganization()
    {
        return this.organization;
    }

    public int getRequestType()
    {
        return this.requestType;
    }

    public String getDomain()
    {
        return this.domain;
    }

    public String getReverseDns()
    {
        return this.reverseDns;
    }

    //public methods
    @Override
    public String toString()
    {
        // Shows only the ten serialized keys, so two instances that differ in label, mask or
        // geodata print the same.
        return toJson().toString();
    }

    //setter
    public void setNetwork(String network)
    {
        this.network = network;
    }

    public void setGateway(String gateway)
    {
        this.gateway = gateway;
    }

    public void setCountryCode(String countryCode)
    {
        this.countryCode = countryCode;
    }

}
