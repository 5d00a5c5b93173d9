package app.server;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A country and region pair, such as an exit relay. The carrier flags are kept beside
 * them. Equality covers country, region and location, not the flags.
 */
public class ServerEntry
{
  private String countryCode = "UN";
  private int region = 0;
  private int flags = 0;
  private String location = null;

  public ServerEntry()
  {
  }

  public ServerEntry(String countryCode, int region, String location)
  {
    this.countryCode = countryCode;
    this.region = region;
    this.location = location;
  }

  public static ServerEntry fromJson(JSONObject json)
  {
    ServerEntry entry = new ServerEntry(json.optString("c", "UN"), json.optInt("r"), json.optString("l", null));

    entry.setFlags(json.optInt("f"));

    return entry;
  }

  public JSONObject toJson()
  {
    JSONObject json = new JSONObject();

    try
    {
      json.put("c", countryCode);
      json.put("r", region);
      json.put("f", flags);
      json.putOpt("l", location);
    }
    catch (JSONException e)
    {
      e.printStackTrace();
    }

    return json;
  }

  public String getCountryCode()
  {
    return countryCode;
  }

  public int getRegion()
  {
    return region;
  }

  public int getFlags()
  {
    return flags;
  }

  public String getLocation()
  {
    return location;
  }

  public void setCountryCode(String countryCode)
  {
    this.countryCode = countryCode;
  }

  public void setRegion(int region)
  {
    this.region = region;
  }

  public void setFlags(int flags)
  {
    this.flags = flags;
  }

  public void setLocation(String location)
  {
    this.location = location;
  }

  /**
   * Same country, ignoring case, and same region.
   */
  public boolean isSameServer(ServerEntry other)
  {
    return other != null && countryCode.equalsIgnoreCase(other.countryCode) && region == other.region;
  }

  @Override
  public boolean equals(Object o)
  {
    if (!(o instanceof ServerEntry))
    {
      return false;
    }

    ServerEntry other = (ServerEntry) o;

    return isSameServer(other) && (location == null ? other.location == null : location.equals(other.location));
  }

  @Override
  public int hashCode()
  {
    return (countryCode.toUpperCase().hashCode() * 31 + region) * 31 + (location == null ? 0 : location.hashCode());
  }

  @Override
  public String toString()
  {
    return toJson().toString();
  }
}
