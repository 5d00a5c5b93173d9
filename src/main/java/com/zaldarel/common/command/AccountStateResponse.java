/*
 * Reads and writes an account-state reply as a JSON object with short keys, on top of the two
 * result codes held by BaseResponse. fromJson parses the text and passes it to fromJsonObject,
 * which reads each key in its own try block, so a missing or mistyped key leaves only that field
 * at its default. fromJson returns null only when the text is not a JSON object. toJsonObject
 * writes the same keys back and toString returns that text. Some keys depend on others: "cve" goes
 * with a secondary code of 1, "pp" is read only after "pr", and "pcn"/"rcn" appear only when their
 * completion flag is false.
 */
package com.zaldarel.common.command;

import java.util.LinkedList;
import java.util.List;

import app.net.util.ByteCodec;
import app.server.ServerConfig;
import session.ProtocolVersion;
import session.SessionTicket;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountStateResponse extends BaseResponse {
    private String authToken;
    private String paymentRef;
    private String paymentCode;
    /**
     * Stays Long.MAX_VALUE when "ae" is absent or not a number.
     */
    private long accountExpiry = Long.MAX_VALUE;
    /**
     * The 0 survives only outside fromJsonObject; a parse without "pe" sets 604800000 ms, which is
     * 7 × 24 × 3600 × 1000, past the current time.
     */
    private long periodEnd = 0l;
    private ServerConfig[] relays = null;
    private SessionTicket card = null;
    private String country = null;
    private boolean offerAccepted = false;
    /**
     * Overwritten only when the secondary result code is 1 and "cve" parses.
     */
    private long clientVersionExpiry = Long.MAX_VALUE;
    private int priority = 0;
    private byte[] payload = null;
    private String downloadUrl = null;
    private String downloadHash = null;
    private String downloadVersion = null;
    private boolean purchaseCompleted = false;
    private boolean pcNeeded = false;
    /**
     * Defaults to true, so a reply without "cumr" counts as renewal completed and leaves
     * renewalNeeded false.
     */
    private boolean renewalCompleted = true;
    private boolean renewalNeeded = false;
    /**
     * Starts as an empty list. fromJsonObject replaces it only when "ps" has at least one element,
     * so an empty or missing "ps" gives an empty list here, not null as with relays.
     */
    private List<Subscription> purchaseItems = new LinkedList<>();

    /**
     * Per-key problems are handled inside fromJsonObject; the catch here fires only when the whole
     * string is not a JSON object.
     */
    public static AccountStateResponse fromJson(String json) {
        AccountStateResponse resp;

        try {
            resp = fromJsonObject(new JSONObject(json));
        } catch (JSONException e) {
            e.printStackTrace();
            resp = null;
        }

        return resp;
    }

    public static AccountStateResponse fromJsonObject(JSONObject o) {
        AccountStateResponse resp = new AccountStateResponse();

        try {
            // A missing "rc" leaves resultCode at the -1 set in BaseResponse, after printing a
            // stack trace.
            resp.setResultCode(o.getInt("rc"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            resp.setSecondaryResultCode(o.getInt("rc2"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            // A missing "au" is ignored silently and authToken stays null, so toJsonObject omits
            // it again.
            resp.setAuthToken(o.getString("au"));
        } catch (JSONException e) {
        }

        try {
            resp.setAccountExpiry(o.getLong("ae"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            resp.setPeriodEnd(o.getLong("pe"));
        } catch (JSONException e) {
            e.printStackTrace();
            // default period: one week from now
            resp.setPeriodEnd(System.currentTimeMillis() + 604800000L);
        }

        try {
            // org.json's getJSONObject throws when "ct" is missing or not an object, which lands
            // in the empty catch and leaves card null.
            JSONObject jcard = o.getJSONObject("ct");

            if (jcard != null) {
                SessionTicket card = SessionTicket.fromJson(jcard);
                resp.setCard(card);
            }
        } catch (JSONException e) {
        }

        // An empty "r" array leaves relays null rather than a zero-length array, matching
        // toJsonObject, which writes no "r" for an empty array.
        try {
            JSONArray arr = o.getJSONArray("r");

            if (arr != null && arr.length() > 0) {
                ServerConfig[] relays = new ServerConfig[arr.length()];

                // One malformed element throws and drops the whole array, since setRelays is
                // only reached after the loop.
                for (int i = 0; i < arr.length(); i++)
                    relays[i] = ServerConfig.fromJsonWithSettings(arr.getJSONObject(i));

                resp.setRelays(relays);
            }
        } catch (JSONException e) {
        }

        try {
            // Same pattern as "r": one element that fails Subscription.fromJson or is not an
            // object throws, and the whole list is dropped.
            JSONArray arr = o.getJSONArray("ps");

            if (arr != null && arr.length() > 0) {
                List<Subscription> purchaseItems = new LinkedList<>();

                for (int i = 0; i < arr.length(); i++)
                    purchaseItems.add(Subscription.fromJson(arr.getJSONObject(i)));

                resp.setPurchaseItems(purchaseItems);
            }
        } catch (JSONException e) {
        }

        try {
            resp.setCountry(o.getString("c"));
        } catch (JSONException e) {
        }

        try {
            resp.setOfferAccepted(o.getBoolean("oca"));
        } catch (JSONException ignored) {
        }

        // "cve" is read only for a secondary code of 1, matching toJsonObject, which writes it
        // only then. Any exception here keeps Long.MAX_VALUE.
        if (resp.getSecondaryResultCode() == 1) {
            try {
                resp.setClientVersionExpiry(o.getLong("cve"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        try {
            // Missing "p" leaves priority at 0.
            resp.setPriority(o.getInt("p"));
        } catch (JSONException e) {
        }

        try {
            resp.setPaymentRef(o.getString("pr"));
        } catch (JSONException e) {
        }

        try {
            resp.setPaymentCode(o.getString("pc"));
        } catch (JSONException e) {
        }

        // Must come after the "pr" read, because the payload is decoded only when a payment
        // reference was found. An empty "pp" string leaves payload null.
        if (resp.getPaymentRef() != null) {
            try {
                String c = o.getString("pp");

                if (c != null && c.length() > 0)
                    resp.setPayload(ByteCodec.decode(c, ProtocolVersion.current()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        try {
            resp.setDownloadUrl(o.getString("du"));
        } catch (JSONException e) {
        }

        try {
            resp.setDownloadHash(o.getString("dh"));
        } catch (JSONException e) {
        }

        try {
            resp.setDownloadVersion(o.getString("dv"));
        } catch (JSONException e) {
        }

        try {
            // "pcn" is consulted only when "cumpc" is false. For example
            // {"cumpc":false,"pcn":true} gives false and true, while {"cumpc":true} leaves
            // pcNeeded false. Without "cumpc", both flags keep their defaults.
            resp.setPurchaseCompleted(o.getBoolean("cumpc"));

            if (!resp.isPurchaseCompleted())
                resp.setPcNeeded(o.getBoolean("pcn"));
        } catch (JSONException ignored) {
        }

        try {
            // Mirrors the purchase flags. {"cumr":false,"rcn":true} gives renewalCompleted false
            // and renewalNeeded true. A missing "cumr" keeps the defaults, true and false.
            resp.setRenewalCompleted(o.getBoolean("cumr"));

            if (!resp.isRenewalCompleted())
                resp.setRenewalNeeded(o.getBoolean("rcn"));
        } catch (JSONException ignored) {
        }

        return resp;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public void setPurchaseCompleted(boolean purchaseCompleted) {
        this.purchaseCompleted = purchaseCompleted;
    }

    public void setRenewalCompleted(boolean renewalCompleted) {
        this.renewalCompleted = renewalCompleted;
    }

    public void setClientVersionExpiry(long expiry) {
        this.clientVersionExpiry = expiry;
    }

    public void setDownloadHash(String downloadHash) {
        this.downloadHash = downloadHash;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public void setDownloadVersion(String downloadVersion) {
        this.downloadVersion = downloadVersion;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setPcNeeded(boolean pcNeeded) {
        this.pcNeeded = pcNeeded;
    }

    public void setOfferAccepted(boolean offerAccepted) {
        this.offerAccepted = offerAccepted;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setPeriodEnd(long periodEnd) {
        this.periodEnd = periodEnd;
    }

    public void setPaymentRef(String paymentRef) {
        this.paymentRef = paymentRef;
    }

    public void setPaymentCode(String paymentCode) {
        this.paymentCode = paymentCode;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

    public void setPurchaseItems(List<Subscription> purchaseItems) {
        this.purchaseItems = purchaseItems;
    }

    public void setRenewalNeeded(boolean renewalNeeded) {
        this.renewalNeeded = renewalNeeded;
    }

    public void setRelays(ServerConfig[] relays) {
        this.relays = relays;
    }

    public void setCard(SessionTicket card) {
        this.card = card;
    }

    /**
     * "rc", "rc2", "ae", "pe", "oca", "p", "cumpc" and "cumr" are written on every call. The other
     * keys appear only for non-null or non-empty values. A JSONException stops the writing and
     * returns the keys put so far.
     */
    public JSONObject toJsonObject() {
        JSONObject o = new JSONObject();

        try {
            o.put("rc", resultCode);
            o.put("rc2", secondaryResultCode);

            // Written under the same condition fromJsonObject uses to read it, so a round trip
            // keeps clientVersionExpiry only when rc2 is 1.
            if (secondaryResultCode == 1)
                o.put("cve", clientVersionExpiry);

            if (authToken != null)
                o.put("au", authToken);

            o.put("ae", accountExpiry);
            o.put("pe", periodEnd);
            o.put("oca", offerAccepted);

            if (card != null)
                o.put("ct", card.toJson());

            // Null entries are skipped, so the written array can be shorter than relays.
            if (relays != null && relays.length > 0) {
                JSONArray arr = new JSONArray();

                for (ServerConfig s : relays) {
                    if (s == null)
                        continue;

                    arr.put(s.toJson());
                }

                o.put("r", arr);
            }

            // Null items are skipped as for relays. A list that holds only nulls still writes an
            // empty "ps" array, which reads back as the initial empty list.
            if (purchaseItems != null && purchaseItems.size() > 0) {
                JSONArray arr = new JSONArray();

                for (Subscription s : purchaseItems) {
                    if (s == null)
                        continue;

                    arr.put(s.toJson());
                }

                o.put("ps", arr);
            }

            if (country != null)
                o.put("c", country);

            o.put("p", priority);

            if (paymentRef != null)
                o.put("pr", paymentRef);

            if (paymentCode != null)
                o.put("pc", paymentCode);

            // Written whenever a payload is set, but fromJsonObject decodes "pp" only when "pr" is
            // also present. A payload without a payment reference therefore reads back as null.
            if (payload != null)
                o.put("pp", ByteCodec.encode(getPayload(), ProtocolVersion.current()));

            if (downloadUrl != null)
                o.put("du", downloadUrl);

            if (downloadHash != null)
                o.put("dh", downloadHash);

            if (downloadVersion != null)
                o.put("dv", downloadVersion);

            o.put("cumpc", purchaseCompleted);

            // The "pcn" and "rcn" keys are omitted when their completion flag is true, matching
            // the conditional reads in fromJsonObject.
            if (!purchaseCompleted)
                o.put("pcn", pcNeeded);

            o.put("cumr", renewalCompleted);

            if (!renewalCompleted)
                o.put("rcn", renewalNeeded);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return o;
    }

    public long getAccountExpiry() {
        return accountExpiry;
    }

    public long getClientVersionExpiry() {
        return clientVersionExpiry;
    }

    public String getDownloadHash() {
        return downloadHash;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getDownloadVersion() {
        return downloadVersion;
    }

    public String getCountry() {
        return country;
    }

    public int getPriority() {
        return priority;
    }

    public long getPeriodEnd() {
        return periodEnd;
    }

    public String getPaymentRef() {
        return paymentRef;
    }

    public String getPaymentCode() {
        return paymentCode;
    }

    public byte[] getPayload() {
        return payload;
    }

    public List<Subscription> getPurchaseItems() {
        return purchaseItems;
    }

    public ServerConfig[] getRelays() {
        return relays;
    }

    public SessionTicket getCard() {
        return card;
    }

    public boolean isPurchaseCompleted() {
        return purchaseCompleted;
    }

    public boolean isRenewalCompleted() {
        return renewalCompleted;
    }

    public boolean isPcNeeded() {
        return pcNeeded;
    }

    public boolean isOfferAccepted() {
        return offerAccepted;
    }

    public boolean isRenewalNeeded() {
        return renewalNeeded;
    }

    @Override
    public String toString() {
        // Builds a new JSON object on every call, so the text reflects the fields as they are at
        // that moment.
        return toJsonObject().toString();
    }

    public void setAccountExpiry(long accountExpiry) {
        this.accountExpiry = accountExpiry;
    }
}
