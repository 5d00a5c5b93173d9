/*
 * Reads packets from the tun input on its own thread and sends each as an encrypted binary frame
 * over the current RelayWebSocketClient. Data uses a type 1 header and keepalive pings a type 2
 * header, both built from the session id the client held at construction. run sends pingCount
 * initial pings and starts a helper thread that pings every 10 to 15 seconds, then loops on input
 * reads until the link is gone or the input is closed, after which the helper stops.
 * ConnectionManager may swap the client field for a new link while the loop runs.
 */
package com.zaldarel.client.android.service.relay;

import app.net.Packet;
import app.net.PacketFactory;

import com.zaldarel.client.android.state.Constants;
import com.zaldarel.client.android.state.SettingsHolder;
import com.zaldarel.common.security.PacketCodec;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.java_websocket.exceptions.WebsocketNotConnectedException;

public class StreamReader implements Runnable
{
	protected SecureRandom random = new SecureRandom();
	protected RelayWebSocketClient client = null;
	protected Packet dataHeader = null;
	protected Packet pingHeader = null;
	protected int pingCount = 1;
	private int pingSequence = 0;
	/**
	 * Incremented before each encoded message, so the first message carries 1.
	 */
	private AtomicInteger requestCounter = new AtomicInteger(0);
	protected FileInputStream input;
	protected int sessionId;

	public StreamReader(FileInputStream input, FileOutputStream output, RelayWebSocketClient client)
	{
		this.sessionId = client.getSessionId();
		this.input = input;
		this.client = client;
		this.dataHeader = PacketFactory.create((byte) 1, sessionId);
		this.pingHeader = PacketFactory.create((byte) 2, sessionId);
	}

	private void sendToWebSocket(byte[] packets)
	{
		client.send(packets);
	}

	/**
	 * Keys C and E are passed only when encryption is enabled; the cipher id is always taken from
	 * the secondary keys.
	 */
	protected byte[] encryptPackets(Packet header, List<byte[]> packets)
	{
		return PacketCodec.encodeMessage(-1, null, null,
		                                 SettingsHolder.getInstance().getSecondary().getCipherId(),
		                                 ConnectionManager.encryptionEnabled ?
		                                 SettingsHolder.getInstance().getSecondary().getKeyC() : null,
		                                 ConnectionManager.encryptionEnabled ?
		                                 SettingsHolder.getInstance().getSecondary().getKeyE() : null,
		                                 header, packets, requestCounter.incrementAndGet());
	}

	protected byte[] encryptPacket(Packet header, byte[] packet)
	{
		List<byte[]> packets = new LinkedList<byte[]>();
		packets.add(packet);
		return encryptPackets(header, packets);
	}

	protected boolean shouldSkip(byte[] report)
	{
		return false;
	}

	protected boolean sendKeepAlive()
	{
		// 128 to 1151 random bytes, overwritten at the front by an 8-byte time and a 4-byte
		// sequence; the first ping carries sequence 1.
		byte[] payload = new byte[random.nextInt(1024) + 128];
		random.nextBytes(payload);
		// Writing current system time and the sequence number.
		long now = System.currentTimeMillis();
		ByteBuffer bb = ByteBuffer.wrap(payload);
		bb.putLong(now);
		pingSequence++;
		bb.putInt(pingSequence);
		// Pings go out with the ping header, not the data one, so the peer can tell
		// them apart from tunnel data.
		byte[] encrypted = encryptPacket(pingHeader, payload);
		if (encrypted != null && encrypted.length > 0)
		{
			try
			{
				sendToWebSocket(encrypted);
				return true;
			}
			catch (Exception ioEx)
			{
				ioEx.printStackTrace();
			}
			return false;
		}
		return false;
	}

	protected boolean isClosedSocketError(Exception ioEx)
	{
		// The check uses only message text; a null message never counts as closed.
		String msg = ioEx.getMessage();
		if (msg != null && (
                msg.contains("File descriptor closed")
             || msg.contains("Bad file number")
             || msg.contains("Socket is closed")
             || msg.contains("Socket closed")
             || msg.contains("Broken pipe")
             || msg.contains("Bad file descriptor"))
            )
		{
			return true;
		}
		return false;
	}

	/**
	 * Sleeps errorCount / 100 milliseconds, kept within 1 to 5. Example: 250 gives 2 ms, anything
	 * below 200 gives 1 ms, and 600 is capped at 5 ms.
	 */
	protected void backoff(int errorCount) throws InterruptedException
	{
		int clampedCount = Math.max(errorCount, 1);
		int backOff = clampedCount / 100;
		backOff = Math.max(1, backOff);
		backOff = Math.min(5, backOff);
		Thread.sleep(backOff);
	}

	public void start()
	{
		new Thread(this).start();
	}

	void closeInput()
	{
		try
		{
			input.close(); // this should cause an error on next read.
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void run()
	{
		byte[] buffer = new byte[2048];
		int noData = 0;
		// Set before the first ping so both headers carry the same count.
		dataHeader.setCsrcCount(Constants.CSRC_COUNT);
		pingHeader.setCsrcCount(Constants.CSRC_COUNT);
		for (int i = 0; i < pingCount; ++i)
		{
			sendKeepAlive();
		}
		// Shared with the helper thread so it stops once this loop ends.
		final AtomicBoolean stopped = new AtomicBoolean(false);
		new Thread() {
			@Override
			public void run()
			{
				Random rand = new Random(System.currentTimeMillis());
				while (!stopped.get())
				{
					try
					{
						Thread.sleep(rand.nextInt(5000) + 10000);
						sendKeepAlive();
					}
					catch (InterruptedException e)
					{
						// An interrupt only restarts the wait; the helper ends only through the
						// stopped flag.
						continue;
					}
				}
			}
		}.start();
		while (true)
		{
			int read = 0;
			try
			{
				read = input.read(buffer);
				if (0 < read)
				{
					noData = 0; // reset count of reads in a row that got zero bytes
					byte[] req = new byte[read];
					// Copied to the exact read length so the encoder never sees stale bytes from
					// the 2048-byte buffer.
					System.arraycopy(buffer, 0, req, 0, req.length);
					if (!shouldSkip(req))
					{
						byte[] packets = encryptPacket(dataHeader, req);
						if (packets != null && packets.length > 0)
						{
							sendToWebSocket(packets);
						}
					}
				}
				else
				{
					// A read of 0 or -1 counts as no data and sleeps by backoff; the count resets
					// on the next read that returns bytes.
					noData++;
					backoff(noData);
				}
			}
			catch (WebsocketNotConnectedException e)
			{
				e.printStackTrace();
				// The owner closes the link, waits 3 seconds and reconnects on this thread;
				// afterwards this loop ends.
				client.scheduleReconnect();
				break;
			}
			catch (Exception e)
			{
				e.printStackTrace();
				// Other errors keep the loop running unless their text shows a closed socket or
				// descriptor, as after closeInput.
				if (isClosedSocketError(e))
				{
					break;
				}
			}
		}
		// The helper notices this only after its current sleep, so one more ping may still go out.
		stopped.set(true);
	}
}
