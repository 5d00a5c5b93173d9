/*
 * Runs the VPN tunnel over WebSocket links to a relay. start2 calls connectToEntryRelay, which
 * opens an initiating RelayWebSocketClient and polls until it is authenticated. It then opens the
 * interface and starts a StreamReader that sends tun input to the relay, while a PacketWriter
 * writes received frames to tun output. With autoReconnect set, a background thread periodically
 * opens a non-initiating link for the same session id through connect and swaps it in with
 * reconnect; restartConnection does the same on demand. stop clears autoReconnect and closes the
 * tun descriptor, the link and the reader input, which ends those loops.
 */
package com.zaldarel.client.android.service.relay;

import android.util.Log;

import app.net.util.ByteCodec;
import app.net.util.Zip;
import app.server.ServerConfig;

import com.zaldarel.client.android.ClientState;
import com.zaldarel.client.android.service.AbstractTunnel;
import com.zaldarel.client.android.service.DmVpnService;
import com.zaldarel.common.security.PinnedSSLSocketFactory;

import session.ProtocolVersion;

import transport.TransportProtocol;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

/**
 * Tunnel that carries the VPN traffic over a WebSocket connection to an entry relay.
 **/
public class ConnectionManager extends AbstractTunnel
{
	private String sessionToken;
	RelayWebSocketClient client;
	private boolean secure = true;
	private volatile boolean autoReconnect = false;
	private int failureCount = 0;
	protected SecureRandom random = new SecureRandom();
	/**
	 * Static and read by PacketWriter and StreamReader to decide whether session keys are passed
	 * to the codec; each constructor overwrites it, so the most recently built instance decides
	 * for all.
	 */
	static boolean encryptionEnabled;
	public static boolean encryptionAllowed = true;
	StreamReader reader = null;

	/**
	 * Creates a new relay tunnel.
	 * @param aService the service which owns this connection
	 * @param profile auth, network, etc.
	 * @param conMode connection mode; encryption is used when it is not 0
	 */
	public ConnectionManager(DmVpnService aService, ServerConfig profile, byte conMode, boolean secure, boolean autoReconnect)
	{
		super(aService, profile, conMode);
		sessionToken = ClientState.uuid;
		this.secure = secure;
		// Encryption is on only when globally allowed and conMode is not 0, e.g. conMode 0 always
		// gives false.
		encryptionEnabled = encryptionAllowed && conMode != 0;
		this.autoReconnect = autoReconnect;
	}

	private String buildUrl(boolean forEntryRelay)
	{
		StringBuilder b = new StringBuilder();
		b.append(secure ? "wss://" : "ws://");
		b.append(profile.getGeo().getHost());
		b.append(":");
		b.append(profile.getWssPort());
		b.append("/tipasvpn?");
		b.append("sessionToken");
		b.append("=");
		b.append(sessionToken);
		if (forEntryRelay){
			// The entry relay also receives the compressed and encoded client ticket.
			b.append("&");
			b.append("clientToken");
			b.append("=");
			// Without a profile the token stays empty.
			if (profile.getProfile() != null)
			{
				profile.getProfile().setUserId(ClientState.uuid);
				String ticket = profile.getProfile().toString();
				byte[] compressed = Zip.compress(ticket.getBytes());
				b.append(ByteCodec.encode(compressed, ProtocolVersion.current()));
			}
		}
		return b.toString();
	}

	/**
	 * Opens a non-initiating link, polling isOpened every 100 ms for at most 100 rounds, about 10
	 * seconds. On success the running reader is pointed at the new link, or a reader is started if
	 * there is none, and a fresh writer is attached. On timeout the link is closed and null is
	 * returned.
	 */
	private RelayWebSocketClient connect(int sessionId) throws InterruptedException, URISyntaxException,
	                KeyManagementException, NoSuchAlgorithmException, InvalidKeySpecException
	{
		final int maxAttempts = 100;
		String url = buildUrl(false);
		RelayWebSocketClient client = new RelayWebSocketClient(this, new URI(url), false);
		client.setSessionId(sessionId);
		PinnedSSLSocketFactory factory = new PinnedSSLSocketFactory(profile.buildPublicKey());
		client.setSocketFactory(factory);
		client.connect();
		for (int i = 0; i < maxAttempts; ++i)
		{
			Thread.sleep(100);
			if (client.isOpened())
			{
				if (reader == null)
				{
					reader = new StreamReader(tunIn, tunOut, client);
					reader.start();
				}
				else
				{
					reader.client = client;
				}
				client.attachWriter(tunOut, listener);
				Log.i("WsConnection", "getNewMainWebSocketClientForVpn() created a new session.");
				return client;
			}
		}
		client.close();
		return null;
	}

	/**
	 * Returns false, leaving the current link untouched, when connect times out.
	 */
	private boolean reconnect(int sessionId) throws InterruptedException, URISyntaxException,
	                KeyManagementException, NoSuchAlgorithmException, InvalidKeySpecException
	{
		RelayWebSocketClient client = connect(sessionId);
		if (client != null)
		{
			// The replaced link is closed so that only the new one stays open.
			this.client.close();
			this.client = client;
			return true;
		}
		return false;
	}

	@Override
	protected TransportProtocol getProtocol()
	{
		return secure ? TransportProtocol.WSS : TransportProtocol.WS;
	}

	@Override
	public void start2()
	{
		try
		{
			setProgress(1);
			connectToEntryRelay();
		}
		catch (Exception e)
		{
			// Any failure while starting resets progress to 0 and reports event 999 with the
			// current failureCount.
			listener.onProgress(0);
			listener.onEvent(999, failureCount);
			e.printStackTrace();
		}
	}

	@Override
	public void stop()
	{
		try
		{
			// Cleared first so the reconnect thread breaks after its sleep instead of opening a
			// new link.
			autoReconnect = false;
			setProgress(5);
			if (tunFd != null)
			{
				try
				{
					tunFd.close();
				}
				catch (Exception rsEx)
				{
					rsEx.printStackTrace();
				}
				finally
				{
					// Nulling tunFd also ends the reconnect thread's while loop.
					tunFd = null;
				}
			}
			if (client != null)
			{
				client.close();
			}
			if (reader != null)
			{
				// Closing the input makes the reader's blocking read fail, which ends its loop
				// when the error text matches a closed descriptor.
				reader.closeInput();
			}
		}
		finally
		{
			setProgress(0);
		}
	}

	/**
	 * Unlike connect, this polls isAuthenticated, because the initiating link is usable only after
	 * onMessage has derived session keys; the limit is also 100 rounds of 100 ms.
	 */
	protected void connectToEntryRelay() throws Exception
	{
		final int maxAttempts = 100;
		String url = buildUrl(true);
		client = new RelayWebSocketClient(this, new URI(url), true);
		PinnedSSLSocketFactory factory = new PinnedSSLSocketFactory(profile.buildPublicKey());
		client.setSocketFactory(factory);
		client.connect();
		for (int i = 0; i < maxAttempts; ++i)
		{
			Thread.sleep(100);
			if (client.isAuthenticated())
			{
				openInterface();
				reader = new StreamReader(tunIn, tunOut, client);
				reader.start();
				client.attachWriter(tunOut, listener);
				setProgress(4);
				if (autoReconnect)
				{
					final int sessionId = client.getSessionId();
					// Periodically reconnects while the interface is open.
					new Thread() {
						@Override
						public void run()
						{
							// After a successful reconnect the next attempt waits 60 to 119
							// seconds; after a failure or an interrupt it waits 10 to 19 seconds.
							int sleep = random.nextInt(60) + 60;
							while (tunFd != null)
							{
								try
								{
									Thread.sleep(sleep * 1000);
									// stop() clears autoReconnect; no new link is opened after it.
									if (!autoReconnect)
									{
										break;
									}
									Log.w("reconnect", "Now trying to reconnect ...");
									if (reconnect(sessionId))
									{
										sleep = random.nextInt(60) + 60;
									}
									else
									{
										sleep = random.nextInt(10) + 10;
									}
								}
								catch (InterruptedException tiEx)
								{
									tiEx.printStackTrace();
									sleep = random.nextInt(10) + 10;
								}
								catch (Exception ex)
								{
									// Any other exception, such as a URI or key error, ends the
									// reconnect thread for good.
									ex.printStackTrace();
									break;
								}
							}
						}
					}.start();
				}
				return;
			}
		}
		client.close();
		throw new Exception("Failed to connect to entry relay.");
	}

	/**
	 * Called from the reader when the link drops: it closes the current link, blocks for sleep
	 * milliseconds, then connects with the same session id. If connect times out, client becomes
	 * null.
	 */
	public void restartConnection(int sessionId, int sleep)
	{
		try
		{
			if (client != null)
			{
				client.close();
			}
			Thread.sleep(sleep);
			client = connect(sessionId);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
