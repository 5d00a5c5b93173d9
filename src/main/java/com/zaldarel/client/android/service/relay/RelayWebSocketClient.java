package com.zaldarel.client.android.service.relay;

import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import app.net.PacketFactory;

import com.zaldarel.client.android.flags.PreferenceStore;
import com.zaldarel.client.android.service.AbstractTunnel;
import com.zaldarel.client.android.service.DmVpnService;
import com.zaldarel.client.android.service.TunnelListener;
import com.zaldarel.client.android.state.Constants;
import com.zaldarel.client.android.state.SettingsHolder;

import crypto.EcdhKeys;
import session.ClientInfo;
import session.HandshakeMessage;
import session.KeyDerivation;
import session.SessionInfo;
import session.SessionKeys;

import java.io.FileOutputStream;
import java.net.URI;
import java.nio.ByteBuffer;
import java.security.KeyPair;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLParameters;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

/**
 * An initiating link starts unauthenticated: onOpen sends an ECDH hello as text, and the reply in
 * onMessage is checked and used to derive session keys, store them in SettingsHolder and take the
 * session id; ConnectionManager polls isAuthenticated for this. A non-initiating link counts as
 * authenticated at once and gets its id through setSessionId, while ConnectionManager polls
 * isOpened. Binary frames reach the writer from attachWriter only once authenticated.
 * scheduleReconnect hands the session id back to the owner.
 */
public class RelayWebSocketClient extends WebSocketClient
{
	protected DmVpnService vpnService = null;
	private int sessionId;
	private AtomicInteger requestCounter = new AtomicInteger(0);
	private AtomicBoolean authenticated = new AtomicBoolean(false);
	/**
	 * Set in sendHandshakePacket; its private key is needed again in onMessage to derive the
	 * session keys.
	 */
	private KeyPair keyPair = null;
	/**
	 * Its random goes into the hello and is reused in key derivation, so the same instance must
	 * serve both steps.
	 */
	private HandshakeMessage handshake = new HandshakeMessage();
	private PacketWriter writer = null;
	private ConnectionManager owner = null;
	private boolean initiator = false;
	private AtomicBoolean opened = new AtomicBoolean(false);

	/**
	 * @param uri websocket address, ws:// or wss://
	 **/
	public RelayWebSocketClient(ConnectionManager owner, URI uri, boolean isInitiator)
	{
		super(uri);
		this.sessionId = 0;
		this.vpnService = owner.getService();
		this.initiator = isInitiator;
		// Only the initiating connection has to authenticate first.
		authenticated.set(!isInitiator);
		this.owner = owner;
	}

	/**
	 * A fresh key pair is made on every call. Any failure is printed and gives false, which onOpen
	 * ignores.
	 */
	private boolean sendHandshakePacket()
	{
		try
		{
			// Perform key agreement with the server.
			keyPair = EcdhKeys.generateKeyPair(EcdhKeys.curveName(1));
			ClientInfo info = owner.buildHello(handshake, keyPair, ConnectionManager.encryptionEnabled);

			String message = info.toString();
			// The handshake goes out as a text frame; the server answer arrives in onMessage.
			send(message);
			System.out.printf("HandshakePacket3 has been sent to exit relay via entry relay.\n");
			return true;
		}
		catch (Exception hpEx)
		{
			hpEx.printStackTrace();
		}
		return false;
	}

	@Override
	public void close()
    {
        super.close();
	}

	@Override
	public void onClose(int code, String reason, boolean remote)
	{
		System.out.println("Connection closed by " + (remote ? "remote peer" : "us") + " Code: " + code + " Reason: " + reason);
	}

	@Override
	public void onError(Exception ex)
	{
		ex.printStackTrace();
	}

	@Override
	public void onMessage(String message)
	{
		System.out.println("received: " + message);
		// Text on a non-initiating or already authenticated link is only logged.
		if (initiator && !authenticated.get())
		{
			SessionInfo response = SessionInfo.fromJson(message);
			// Keys are accepted only if the reply code is zero, the certificate is trusted, and
			// the response signature checks out with its key.
			if (response.getReplyCode() == 0)
			{
				try
				{
					if (AbstractTunnel.isTrustedCertificate(response.getCertificate()))
					{
						if (response.verify(response.getCertificate().getPublicKey()))
						{
							SessionKeys sessionKeys = new SessionKeys(Constants.providerType);
							// Keys come from our private key, the server's public key, and both
							// the server's and our handshake random values.
							KeyDerivation.deriveSessionKeys(keyPair.getPrivate(), response.getPublicKey(), response.getRandom(), handshake.getRandom(), sessionKeys);
							SettingsHolder.getInstance().setSecondary(sessionKeys);
							sessionId = response.getSessionId();
							PacketFactory.create((byte) 1, sessionId);
							PacketFactory.create((byte) 2, sessionId);
							if (response.getCountryCode() != null)
							{
								SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(vpnService.getApplicationContext());
								PreferenceStore.setCountryCode(sp, response.getCountryCode());
							}
							// Set only after the keys and session id are stored, so the
							// connectToEntryRelay poll and the binary handler find them in place.
							authenticated.set(true);
							return; // SUCCESS case
						}
					}
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
		}
	}

	@Override
	public void onMessage(ByteBuffer data)
	{
		if (authenticated.get()) // Drop data until authenticated.
		{
			// Frames that arrive before attachWriter are dropped.
			if (writer != null)
			{
				writer.onData(data);
			}
		}
	}

	@Override
	public void onOpen(ServerHandshake handshake)
	{
		// Set for both roles, so the isOpened poll in ConnectionManager.connect can finish.
		opened.set(true);

		if (initiator && !authenticated.get())
		{
			sendHandshakePacket();
			Log.i("onOpen", "Sent packet3!");
		}
		else if (initiator)
		{
			// An initiating link that is already authenticated sends nothing on open.
			return;
		}
		else
		{
			Log.i("onOpen", "A new websocket connection is established!");
		}
	}

	@Override
	protected void onSetSSLParameters(SSLParameters sslp)
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
		{
			// Endpoint identification is only set from API 24 on.
		}
		else
		{
			// From API 24 on, the server host name is checked against its certificate as for
			// HTTPS.
			sslp.setEndpointIdentificationAlgorithm("HTTPS");
		}
	}

	public int getSessionId()
	{
		return sessionId;
	}

	public boolean isAuthenticated()
	{
		return authenticated.get();
	}

	public boolean isOpened()
	{
		return opened.get();
	}

	/**
	 * Runs on the calling thread and blocks there at least 3000 ms while the owner reconnects.
	 */
	public void scheduleReconnect()
	{
		owner.restartConnection(sessionId, 3000);
	}

	/**
	 * Needed before the link is used, because the reader builds its headers from the client's
	 * session id when it is constructed.
	 */
	public void setSessionId(int sessionId)
	{
		this.sessionId = sessionId;
		PacketFactory.create((byte) 1, sessionId);
		PacketFactory.create((byte) 2, this.sessionId);
	}

	public void attachWriter(FileOutputStream tunOut, TunnelListener listener)
	{
		writer = new PacketWriter(tunOut, listener);
	}
}
