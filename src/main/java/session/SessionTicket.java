/*
 * Represents a session ticket in one of two forms. Without an encoded blob, the fields live in the
 * object and toJson writes all of them. With a blob under "t", the version is the blob's first
 * big-endian int, and the algorithm, timeout, generation and expiry getters read fixed offsets in
 * it. In that form toJson writes only the user id, signature and blob. parse and fromJson build
 * tickets from JSON and return null when a required field is missing.
 */
package session;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import org.json.JSONException;
import org.json.JSONObject;

import app.net.util.ByteCodec;

public class SessionTicket {
    private int version = 1;
    private long createdTime = 0L;
    private long expireTime = Long.MAX_VALUE;
    private byte algorithm = 1;
    private int timeoutSeconds = 0x1E;
    private boolean signed = false;
    private boolean serverVerified = false;
    private int generation = -1;
    private String userId = null;
    private byte[] encTicket = null;
    private byte[] signature = null;

    public static SessionTicket parse(String jsonString) {
        SessionTicket tk = null;
        try {
            // Malformed JSON text is printed and null is returned.
            JSONObject jobj = new JSONObject(jsonString);
            tk = fromJson(jobj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return tk;
    }

    public static SessionTicket fromJson(JSONObject json) {
        SessionTicket ticket = null;
        try {
            ticket = new SessionTicket();
            // A missing "t" marks a field-based ticket, so the version is set to 1. When "t" is
            // present, getVersion reads the version from the decoded blob instead.
            try {
                ticket.encTicket = ByteCodec.decode(json.getString("t"),
                        ProtocolVersion.current());
            } catch (JSONException e) {
                ticket.setVersion(1);
            }
            // Version 1 requires v, tc, te, sv and m, and any missing one throws to the outer
            // catch, which returns null. The keys a, u, sg, s and g are optional: a missing g
            // becomes -1 and a missing a keeps 1.
            if (ticket.getVersion() == 1) {
                ticket.version = json.getInt("v");
                ticket.createdTime = json.getLong("tc");
                ticket.expireTime = json.getLong("te");
                ticket.serverVerified = json.getBoolean("sv");
                try {
                    ticket.algorithm = (byte) json.getInt("a");
                } catch (JSONException e) {
                }
                ticket.timeoutSeconds = json.getInt("m");
                try {
                    ticket.userId = json.getString("u");
                } catch (JSONException e) {
                }
                try {
                    ticket.signed = json.getBoolean("sg");
                } catch (JSONException e) {
                }
                try {
                    ticket.signature = ByteCodec.decode(json.getString("s"),
                            ProtocolVersion.current());
                } catch (JSONException e) {
                }
                try {
                    ticket.setGeneration(json.getInt("g"));
                } catch (JSONException e) {
                    ticket.setGeneration(-1);
                }
            } else {
                // A blob ticket of another version takes only the optional u and s from the JSON.
                try {
                    ticket.userId = json.getString("u");
                } catch (JSONException e) {
                }
                try {
                    ticket.signature = ByteCodec.decode(json.getString("s"),
                            ProtocolVersion.current());
                } catch (JSONException e) {
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            ticket = null;
        }
        return ticket;
    }

    public byte getAlgorithm() {
        if (getVersion() == 1)
            return algorithm;
        else {
            // Layout read by these getters, big-endian: version int at offset 0, expiry halves at
            // 12 and 16, algorithm byte at 20, timeout int at 21 and generation int at 27. Bytes
            // 4–11 and 25–26 are not read.
            ByteBuffer buffer = ByteBuffer.wrap(encTicket);
            ((Buffer) buffer).position(4 + 8 + 8);
            return buffer.get();
        }
    }

    public int getGeneration() {
        if (getVersion() == 1)
            return generation;
        else {
            ByteBuffer buffer = ByteBuffer.wrap(encTicket);
            ((Buffer) buffer).position(4 + 8 + 8 + 1 + 4 + 2);
            return buffer.getInt();
        }
    }

    public int getTimeoutSeconds() {
        if (getVersion() == 1)
            return timeoutSeconds;
        else {
            ByteBuffer buffer = ByteBuffer.wrap(encTicket);
            ((Buffer) buffer).position(4 + 8 + 8 + 1);
            return buffer.getInt();
        }
    }

    public long getExpireTime() {
        if (getVersion() == 1)
            return expireTime;
        else {
            ByteBuffer buffer = ByteBuffer.wrap(encTicket);
            ((Buffer) buffer).position(4 + 8);
            int timeH = buffer.getInt();
            int timeL = buffer.getInt();
            long rtn = 0L;
            // A negative half has Integer.MAX_VALUE added to it. The high half is then shifted
            // left 16 and the low half added, so high 1 and low 2 give 65538.
            rtn = timeH < 0 ? timeH + Integer.MAX_VALUE : timeH;
            rtn <<= 16;
            rtn = rtn + (timeL < 0 ? timeL + Integer.MAX_VALUE : timeL);
            return rtn;
        }
    }

    public int getVersion() {
        // A blob, when present, always decides the version, overriding the field.
        if (encTicket != null) {
            ByteBuffer buffer = ByteBuffer.wrap(encTicket);
            // A blob shorter than four bytes throws BufferUnderflowException.
            return buffer.getInt();
        }
        return version;
    }

    public boolean isAlgorithmSet() {
        // For a blob ticket this reads byte 20, so the blob needs at least 21 bytes.
        return getAlgorithm() != 0;
    }

    public void setGeneration(int generation) {
        this.generation = generation;
    }

    public void setServerVerified(boolean verified) {
        this.serverVerified = verified;
    }

    public void setCreatedTime(long createdTime) {
        this.createdTime = createdTime;
    }

    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public JSONObject toJson() {
        JSONObject obj = new JSONObject();
        try {
            // Version-1 JSON always carries v, tc, te, sv, sg, f, a, m and g, with u and s only
            // when set. f is true when the algorithm is non-zero.
            if (getVersion() == 1) {
                obj.put("v", this.version);
                obj.put("tc", this.createdTime);
                obj.put("te", this.expireTime);
                obj.put("sv", this.serverVerified);
                obj.put("sg", this.signed);
                obj.put("f", isAlgorithmSet());
                obj.put("a", this.algorithm);
                obj.put("m", this.timeoutSeconds);
                obj.put("g", this.generation);
                if (this.userId != null) {
                    obj.put("u", this.userId);
                }
                if ((this.signature != null) && (this.signature.length > 0)) {
                    obj.put("s",
                            ByteCodec.encode(this.signature,
                                    ProtocolVersion.current()));
                }
            } else {
                // The blob form writes only u, s and t, each only when set.
                if (this.userId != null) {
                    obj.put("u", this.userId);
                }
                if ((this.signature != null) && (this.signature.length > 0)) {
                    obj.put("s",
                            ByteCodec.encode(this.signature,
                                    ProtocolVersion.current()));
                }
                if ((this.encTicket != null) && (this.encTicket.length > 0)) {
                    obj.put("t",
                            ByteCodec.encode(this.encTicket,
                                    ProtocolVersion.current()));
                }
            }
        } catch (JSONException e) {
            // The partly built object is still returned.
            e.printStackTrace();
        }
        return obj;
    }

    @Override
    public String toString() {
        return toJson().toString();
    }
}
