/*
 * Reads one chunk framed as a hexadecimal size line followed by that many raw bytes. The header is
 * scanned byte by byte up to a newline, then the body is filled by repeated bulk reads. An empty
 * size gives null. An overlong header, a size over 8192, a closed stream or a short body throws
 * IOException.
 */
package app.net;

import java.io.IOException;
import java.io.InputStream;

public class ChunkReader
{
  // Reads a hex chunk-size line, then a chunk body of that size.
  public static byte[] readChunk(InputStream input) throws IOException
  {
    int size = 0;
    String header = "";

    boolean bFail = false;

    int b;
    int readCount = 0;

    do
    {
      b = input.read();
      readCount++;

      // Hex digits accumulate until the first other byte, such as ';' or '\r'; later bytes are
      // only consumed up to the newline, so "1a;x\r\n" gives header "1a" and size 26.
      if (!bFail && ((b < '0' || b > '9') && (b < 'a' || b > 'f') && (b < 'A' || b > 'F')))
      {
        bFail = true;
      }
      else
      {
        if (!bFail)
        {
          header += (char) b;
        }
      }

      if (readCount > 1024)
      {
        System.out.printf("getChunk: %s\n", header);

        throw new IOException("Cannot get chunk size!");
      }
    }
    while (b != '\n' && b != -1);

    if (b == -1)
    {
      throw new IOException("getChunk: input stream is closed!");
    }

    if (b == '\n' && header.length() > 0)
    {
      size = Integer.parseInt(header, 16);
    }

    if (size > 8192)
    {
      System.out.printf("ERROR: getChunk has out of range size: size=%d\n", size);

      throw new IOException("getChunk: the chunk size is out of range: " + size + " bytes.");
    }

    // An empty header, such as a bare "\r\n", leaves size 0 and returns null rather than an empty
    // array.
    if (size <= 0)
    {
      return null;
    }

    byte[] chunk = new byte[size];

    int read = 0;
    int offset = 0;
    int len = size;

    try
    {
      do
      {
        read = input.read(chunk, offset, len);

        offset += read;

        if (read >= 0)
        {
          len -= read;
        }
      }
      while (read >= 0 && len > 0);
    }
    catch (IOException e)
    {
      System.out.printf("getChunk: read=%d\toffset=%d\tlen=%d\tsize=%d\n", read, offset, len, size);

      throw e;
    }

    if (len > 0)
    {
      System.out.printf("ERROR: getChunk cannot finish read: size=%d\n", size);

      throw new IOException("getChunk: cannot finish read: " + size + " bytes.");
    }

    return chunk;
  }
}
