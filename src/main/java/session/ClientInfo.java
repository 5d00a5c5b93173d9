/*
 * Collects client settings and serializes them in toString to a compact JSON string. The session
 * ticket's and the handshake's JSON objects are nested under "t" and "ch" when they are set.
 */
package session;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientInfo {
	protected int version = 1;
	private String networkRef = null;
	/**
	 * The country stays "US" until setCountryCode is called.
	 */
	private String countryCode = "US";
	private int retries = 0;
	private boolean notifyEnabled = false;
	private int maxDown = 0;
	private int maxUp = 0;
	private SessionTicket ticket = null;
	private HandshakeMessage handshake = null;

	public SessionTicket getTicket() {
		return this.ticket;
	}

	public void setHandshake(HandshakeMessage handshake) {
		this.handshake = handshake;
	}

	public void setCountryCode(String code) {
		this.countryCode = code;
	}

	public void setMaxDown(int md) {
		this.maxDown = md;
	}

	public void setMaxUp(int mu) {
		this.maxUp = mu;
	}

	public void setRetries(int r) {
		this.retries = r;
	}

	public void setTicket(SessionTicket ticket) {
		this.ticket = ticket;
	}

	@Override
	public String toString() {
		JSONObject json = new JSONObject();
		// On a JSONException the stack trace is printed, and the keys already added are still
		// returned.
		try {
			json.put("v", this.version);
			// The optional keys nri, t and ch are left out when null, while every other key is
			// always written.
			if (this.networkRef != null) {
				json.put("nri", this.networkRef);
			}
			json.put("c", this.countryCode);
			json.put("r", this.retries);
			json.put("n", this.notifyEnabled);
			json.put("md", this.maxDown);
			json.put("mu", this.maxUp);
			if (this.ticket != null) {
				json.put("t", this.ticket.toJson());
			}
			if (this.handshake != null)
				json.put("ch", this.handshake.toJson());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}
}
