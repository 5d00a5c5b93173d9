package app.net.util;

/**
 * Four bytes read as one big-endian int, so dotted versions such as "2.0.78.0" compare in order.
 */
public class Ipv4Address
{
  /**
   * Missing parts count as 0, so "2.0.78" equals "2.0.78.0".
   */
  public static int parseIpv4(String dotted)
  {
    String[] parts = dotted.trim().split("\\.");
    byte[] bytes = new byte[4];

    for (int i = 0; i < 4 && i < parts.length; i++)
    {
      bytes[i] = (byte) Integer.parseInt(parts[i]);
    }

    return toInt(bytes);
  }

  public static int toInt(byte[] bytes)
  {
    return ((bytes[0] & 0xFF) << 24) | ((bytes[1] & 0xFF) << 16) | ((bytes[2] & 0xFF) << 8) | (bytes[3] & 0xFF);
  }
}
