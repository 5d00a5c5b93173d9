/*
 * Turns binary frames from the relay into tun output. onData decrypts and parses each frame,
 * writes every source packet of a type 1 payload to the tun stream in order, and turns a type 2
 * ping reply into a latency event for the listener. Decryption uses the secondary session keys
 * from SettingsHolder, with keys D and F only when ConnectionManager.encryptionEnabled is set.
 * Errors are printed and only that frame is dropped, so later frames are still handled.
 */
package com.zaldarel.client.android.service.relay;

import app.net.Packet;

import com.zaldarel.client.android.service.TunnelListener;
import com.zaldarel.client.android.state.SettingsHolder;
import com.zaldarel.common.security.PacketCodec;

import java.io.EOFException;
import java.io.FileOutputStream;
import java.net.PortUnreachableException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.util.Random;

public class PacketWriter
{
    private FileOutputStream output;
    private TunnelListener listener = null;
    private int packetCount = 0;

    public PacketWriter(FileOutputStream output, TunnelListener listener)
    {
        this.output = output;
        this.listener = listener;
    }

    /**
     * The first source's first 8 bytes are read as a big-endian millisecond time, the layout
     * StreamReader.sendKeepAlive writes. Example: a stamp of 1000 read at 1045 reports event 910
     * with 45. A first source shorter than 8 bytes is ignored.
     */
    private void recordLatency(Packet response)
    {
        byte[][] packets = response.getSources();
        if (packets.length > 0)
        {
            byte[] ping = packets[0];
            if (ping.length >= 8) // long
            {
                ByteBuffer bb = ByteBuffer.wrap(packets[0]);
                long start = bb.getLong();
                bb.getInt();
                ++packetCount;
                long now = System.currentTimeMillis();
                long delta = now - start;
                listener.onEvent(910, (int) delta);
            }
        }
    }

    /**
     * With encryption off, null keys are passed; a null result makes onData drop the frame.
     */
    private Packet decodePacket(byte[] data)
    {
        return PacketCodec.decryptAndParse(-1, null, null,
                                         SettingsHolder.getInstance().getSecondary().getCipherId(),
                                         ConnectionManager.encryptionEnabled ? SettingsHolder.getInstance().getSecondary().getKeyD() : null,
                                         ConnectionManager.encryptionEnabled ? SettingsHolder.getInstance().getSecondary().getKeyF() : null,
                                         data);
    }

    private void onPacketWritten(byte[] p)
    {
        // Intentionally empty.
    }

    public void onData(ByteBuffer buffer)
    {
        // The whole backing array is taken, independent of the buffer's position and limit.
        byte[] data = buffer.array();
        Random prng = new Random(System.currentTimeMillis());
        if (data != null && data.length > 0)
        {
            try
            {
                Packet response = decodePacket(data);
                if (response == null)
                {
                    return;
                }
                // The parsed packet's data is wrapped again, and its payload type and sources
                // decide what happens next.
                response = new Packet(response.getData());
                if (response.getPayloadType() == 1)
                {
                    byte[][] packets = response.getSources();
                    if (packets == null)
                    {
                        // Thrown into the generic catch below, so the frame is only logged.
                        throw new NullPointerException("Packets is null.");
                    }
                    for (int i = 0; i < packets.length; ++i)
                    {
                        onPacketWritten(packets[i]);
                        // Each source goes out in a single write, so the tun side receives packets
                        // with their boundaries kept.
                        output.write(packets[i], 0, packets[i].length);
                    }
                }
                else if (response.getPayloadType() == 2) // ping response
                {
                    recordLatency(response);
                }
                else return;
            } catch (ClosedChannelException e) {
                e.printStackTrace();
            } catch (PortUnreachableException e) {
                e.printStackTrace();
            } catch (EOFException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
                if (e.getMessage() != null)
                {
                    if (!e.getMessage().contains("closed"))
                    {
                        e.getMessage().contains("Bad file number");
                    }
                }
            }
        }
    }
}
