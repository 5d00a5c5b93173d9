package app.net.util;

/**
 * Upper-case hexadecimal text for byte arrays; fromHex reads either case.
 */
public class HexCodec
{
  private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

  public static String toHex(byte[] data)
  {
    char[] text = new char[data.length * 2];

    for (int i = 0; i < data.length; i++)
    {
      text[2 * i] = DIGITS[(data[i] >> 4) & 0x0F];
      text[2 * i + 1] = DIGITS[data[i] & 0x0F];
    }

    return new String(text);
  }

  public static byte[] fromHex(String text)
  {
    byte[] data = new byte[text.length() / 2];

    for (int i = 0; i < data.length; i++)
    {
      data[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
    }

    return data;
  }
}
