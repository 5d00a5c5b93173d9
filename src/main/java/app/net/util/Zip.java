package app.net.util;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Deflate streams; decompress returns null for data that does not inflate.
 */
public class Zip
{
  public static byte[] compress(byte[] data)
  {
    Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
    deflater.setInput(data);
    deflater.finish();

    ByteArrayOutputStream out = new ByteArrayOutputStream(data.length);
    byte[] buffer = new byte[1024];

    while (!deflater.finished())
    {
      out.write(buffer, 0, deflater.deflate(buffer));
    }

    deflater.end();

    return out.toByteArray();
  }

  public static byte[] decompress(byte[] data)
  {
    Inflater inflater = new Inflater();
    inflater.setInput(data);

    ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 2);
    byte[] buffer = new byte[1024];

    try
    {
      while (!inflater.finished())
      {
        int count = inflater.inflate(buffer);

        if (count == 0 && (inflater.needsInput() || inflater.needsDictionary()))
        {
          return null;
        }

        out.write(buffer, 0, count);
      }
    }
    catch (DataFormatException e)
    {
      e.printStackTrace();

      return null;
    }
    finally
    {
      inflater.end();
    }

    return out.toByteArray();
  }
}
