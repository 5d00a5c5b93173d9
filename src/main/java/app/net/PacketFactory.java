/*
 * Builds a header-only 32-byte packet with the given type and length field.
 */
package app.net;

public class PacketFactory
{
  public static Packet create(byte type, int count)
  {
    Packet packet = new Packet(Packet.newBuffer(32), type);

    packet.setLength(count);

    return packet;
  }
}
