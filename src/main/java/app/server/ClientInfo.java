package app.server;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Where a relay stands: its country, region and carrier flags, its identifier, provider, the host
 * its tunnels connect to and the host of its account proxy.
 */
public class ClientInfo
{
  private String country = "UN";
  private int region = 0;
  private int flags = 0;
  private String identifier = null;
  private String provider = null;
  private String host = null;
  private String proxyHost = null;

  public static ClientInfo fromJson(JSONObject json)
  {
    ClientInfo info = new ClientInfo();

    info.setCountry(json.optString("c", "UN"));
    info.setRegion(json.optInt("rg"));
    info.setFlags(json.optInt("f"));
    info.setIdentifier(json.optString("id", null));
    info.setProvider(json.optString("pv", null));
    info.host = json.optString("h", null);
    info.setProxyHost(json.optString("ph", null));

    return info;
  }

  public JSONObject toJson()
  {
    JSONObject json = new JSONObject();

    try
    {
      json.put("c", country);
      json.put("rg", region);
      json.put("f", flags);
      json.putOpt("id", identifier);
      json.putOpt("pv", provider);
      json.putOpt("h", host);
      json.putOpt("ph", proxyHost);
    }
    catch (JSONException e)
    {
      e.printStackTrace();
    }

    return json;
  }

  public String getCountry()
  {
    return country;
  }

  public int getRegion()
  {
    return region;
  }

  public int getFlags()
  {
    return flags;
  }

  public String getIdentifier()
  {
    return identifier;
  }

  public String getProvider()
  {
    return provider;
  }

  public String getHost()
  {
    return host;
  }

  public String getProxyHost()
  {
    return proxyHost;
  }

  public void setCountry(String country)
  {
    this.country = country;
  }

  public void setRegion(int region)
  {
    this.region = region;
  }

  public void setFlags(int flags)
  {
    this.flags = flags;
  }

  public void setIdentifier(String identifier)
  {
    this.identifier = identifier;
  }

  public void setProvider(String provider)
  {
    this.provider = provider;
  }

  public void setProxyHost(String proxyHost)
  {
    this.proxyHost = proxyHost;
  }
}
