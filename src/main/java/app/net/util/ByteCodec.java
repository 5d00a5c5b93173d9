package app.net.util;

import android.util.Base64;

/**
 * Text form of binary fields. Version 2 is URL-safe Base64 without padding or line breaks, so the
 * text can go into a query parameter as it is; version 1 is hexadecimal.
 */
public class ByteCodec
{
  private static final int FLAGS = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;

  public static String encode(byte[] data, int version)
  {
    return version == 1 ? HexCodec.toHex(data) : Base64.encodeToString(data, FLAGS);
  }

  public static byte[] decode(String text, int version)
  {
    return version == 1 ? HexCodec.fromHex(text) : Base64.decode(text, FLAGS);
  }
}
