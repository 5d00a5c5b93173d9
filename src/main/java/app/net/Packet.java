/*
 * Wraps a byte array with a fixed 32-byte header and reads or writes it through a ByteBuffer over
 * the same array. Byte 0 packs the version in its high nibble and a count in its low nibble, byte
 * 1 is the payload type, and bytes 2, 4 and 8 start the big-endian sequence, length and timestamp.
 * Byte 12 holds a flag bit, and an optional source list starts at offset 32. Each buffer accessor
 * sets an absolute position first, so call order does not matter.
 */
package app.net;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class Packet
{
  protected byte data[] = null;

  protected ByteBuffer buf = null;

  public Packet(byte[] data)
  {
    setData(data);
  }

  public Packet(byte[] data, byte type)
  {
    init(data, type);
  }

  public static byte[] newBuffer(int size)
  {
    return new byte[size];
  }

  public static final int maxPayloadSize(int payloadSize, int headerSize)
  {
    return 1300;
  }

  // XORs each byte after the 32-byte header with its predecessor, walking back from a timestamp-derived offset.
  public void scramble()
  {
    // Arrays of 33 bytes or fewer are left untouched, so at least two bytes must follow the
    // header.
    if (data.length - 1 <= 32)
    {
      return;
    }

    // Example: 42 bytes gives len 10; a timestamp of 25 gives 25 % 10 = 5, halved to 2, plus 10 =
    // 12. pos then runs from 12 down to 3, so pos - 1 stays non-negative and the modulo indexes
    // stay in range. The timestamp field counts as unsigned, so the remainder is never negative.
    int timestamp = getTimestamp();

    int idx = Integer.remainderUnsigned(timestamp, data.length - 32);
    int len = data.length - 32;

    idx = idx / 2;

    idx += len;

    // Because the walk goes downward, each byte is read as a source before its own turn as target,
    // except on the last step, whose source is the first target and has already been changed.
    for (int i = 0; i < len; i++)
    {
      int pos = idx - i;

      int target = 32 + pos % len;
      int source = 32 + (pos - 1) % len;

      data[target] = (byte)(data[source] ^ data[target]);
    }
  }

  public int getLength()
  {
    ((Buffer) buf).position(0 + 4);

    return buf.getInt();
  }

  public byte getPayloadType()
  {
    return data[0 + 1];
  }

  public byte[][] getSources()
  {
    ((Buffer) buf).position(32);

    byte type = buf.get();

    byte[][] result = null;

    // Only a block of type 1 with 1 to 5 entries is parsed, each entry as a two-byte length
    // followed by that many bytes; anything else gives null.
    if (type == 1)
    {
      byte count = buf.get();

      if (count >= 1 && count <= 5)
      {
        result = new byte[count][];

        for (int i = 0; i < count; i++)
        {
          result[i] = Packet.newBuffer(buf.getShort());

          buf.get(result[i]);
        }
      }
    }

    return result;
  }

  public int getTimestamp()
  {
    ((Buffer) buf).position(0 + 8);

    return buf.getInt();
  }

  public byte[] getData()
  {
    return data;
  }

  public short getSequence()
  {
    ((Buffer) buf).position(0 + 2);

    return buf.getShort();
  }

  protected void setData(byte[] data)
  {
    this.data = data;

    this.buf = ByteBuffer.wrap(data);
  }

  protected void init(byte[] data, byte type)
  {
    this.data = data;

    this.buf = ByteBuffer.wrap(data);

    setVersion(1);
    setPayloadType(type);

    // The sequence starts as the array length, for example 32 for packets from PacketFactory.
    setSequence((short) data.length);
  }

  public boolean isFlagged()
  {
    return (data[0 + 12] & 0x80) > 0;
  }

  public void setLength(int length)
  {
    ((Buffer) buf).position(0 + 4);

    buf.putInt(length);
  }

  public void setPayloadType(byte type)
  {
    data[0 + 1] = type;
  }

  public void setCsrcCount(byte count)
  {
    data[0] = (byte) ((count & (byte) 0x0F) | (data[0] & (byte) 0xF0));
  }

  public void setTimestamp(int timestamp)
  {
    ((Buffer) buf).position(0 + 8);

    buf.putInt(timestamp);
  }

  public void setSequence(short sequence)
  {
    ((Buffer) buf).position(0 + 2);

    buf.putShort(sequence);
  }

  public void setVersion(int version)
  {
    data[0] = (byte) ((((byte) (version << 4)) & 0xF0) | (data[0] & 0x0F));
  }
}
