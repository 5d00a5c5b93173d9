package app.net.util;

import java.net.URL;

import app.net.HttpFetcher;

/**
 * Asks the service named by the "country.lookup.url" system property for this device's two-letter
 * country code. Without the property, or on any failure, the answer is null.
 */
public class CountryLookup
{
  public static String lookupCountryCode()
  {
    String address = System.getProperty("country.lookup.url");

    if (address == null)
    {
      return null;
    }

    try
    {
      String code = HttpFetcher.fetchWithTimeout(new URL(address), 5000).trim();

      return code.length() == 2 ? code.toUpperCase() : null;
    }
    catch (Exception e)
    {
      e.printStackTrace();

      return null;
    }
  }
}
