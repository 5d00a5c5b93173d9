/*
 * Static helpers that read and write app state in a SharedPreferences object the caller supplies.
 * Each setter opens an editor, writes or removes its keys and commits. Each getter returns a
 * default or null when its key is absent. Objects are stored as strings, through toString or
 * toJsonString, and read back through the matching parse or fromJson call. The server list is kept
 * as indexed keys "2_ar_0", "2_ar_1", and so on, with a count in "arn_2". saveRecords, getRecords,
 * getCount and resetCount all share that count.
 */
package com.zaldarel.client.android.flags;

import android.content.SharedPreferences;

import app.net.util.HexCodec;
import app.server.ServerConfig;
import com.zaldarel.client.android.ConnectionSettings;
import com.zaldarel.common.command.AccountStateResponse;
import session.SessionTicket;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PreferenceStore {
    public static void setRegistered(SharedPreferences prefs, boolean registered) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("registeredSuccessfully", registered);
        // commit writes to storage synchronously before returning, and its boolean success result
        // is ignored here, as in the other setters.
        editor.commit();
    }
    public static void setSystemAppsInitialized(SharedPreferences prefs, boolean isInitialized) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("systemAppsInitialized", isInitialized);
        editor.commit();
    }
    public static void setVpnType(SharedPreferences prefs, int type) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("vpn_type", type);
        editor.commit();
    }
    /**
     * The first flag picks the key prefix and the second decides between writing true and removing
     * the key: (true, true) sets "allow.<id>", (true, false) clears it, (false, true) sets
     * "disallow.<id>", and (false, false) clears that one; isAllowed and isDisallowed read these
     * keys back.
     */
    public static void setAppPolicy(SharedPreferences prefs, String packageId, boolean allowed, boolean disallowed) {
        SharedPreferences.Editor editor = prefs.edit();
        if (allowed && disallowed) {
            editor.putBoolean("allow." + packageId, true);
        }
        if (allowed && !disallowed) {
            editor.remove("allow." + packageId);
        }
        if (!allowed && disallowed) {
            editor.putBoolean("disallow." + packageId, true);
        }
        if (!allowed && !disallowed) {
            editor.remove("disallow." + packageId);
        }
        editor.commit();
    }
    /**
     * Keyed by "mr_" plus the config's name, so saving another config with the same name
     * overwrites the earlier entry.
     */
    public static void saveMrEntry(SharedPreferences prefs, ServerConfig mr) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("mr_" + mr.getName(), mr.toJsonString());
        editor.commit();
    }
    /**
     * Only the count is zeroed; the stored "2_ar_" entries stay, but getRecords and getCount now
     * treat the list as empty.
     */
    public static void resetCount(SharedPreferences prefs) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("arn_2", String.valueOf(0));
        editor.commit();
    }
    public static String getString(SharedPreferences prefs, String name, String defaultValue) {
        return prefs.getString(name, defaultValue);
    }
    /**
     * Returns null when setAccount has never run; otherwise it parses the toString form that
     * setAccount wrote.
     */
    public static ConnectionSettings getAccount(SharedPreferences prefs) {
        String v = prefs.getString("ac_2", null);
        if (v != null) {
            return ConnectionSettings.parse(v);
        }
        return null;
    }
    public static String getCountryCode(SharedPreferences prefs) {
        return prefs.getString("countryCode", null);
    }
    public static SessionTicket getCachedDevice(SharedPreferences prefs) {
        String v = prefs.getString("ct_", null);
        if (v != null) {
            return SessionTicket.parse(v);
        }
        return null;
    }
    /**
     * Rebuilds an RSA pair from the hex strings that saveKeyPair writes: X.509 bytes for the
     * public key and PKCS#8 bytes for the private key. It returns null if either key is missing or
     * if any decode step throws.
     */
    public static KeyPair getKeyPair(SharedPreferences prefs) {
        try {
            String publicKeyH = prefs.getString("publickey", null);
            KeyFactory kf = KeyFactory.getInstance("RSA");
            if (publicKeyH != null) {
                PublicKey publicKey = kf.generatePublic(new X509EncodedKeySpec(HexCodec.fromHex(publicKeyH)));
                String privateKeyH = prefs.getString("privatekey", null);
                if (privateKeyH != null) {
                    PrivateKey privateKey = kf.generatePrivate(new PKCS8EncodedKeySpec(HexCodec.fromHex(privateKeyH)));
                    return new KeyPair(publicKey, privateKey);
                }
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Integer.parseInt throws NumberFormatException if "arn_2" holds something that is not a
     * number; the default "0" covers the case where the key is absent.
     */
    public static int getCount(SharedPreferences prefs) {
        return Integer.parseInt(prefs.getString("arn_2", "0"));
    }
    public static AccountStateResponse getReply(SharedPreferences prefs) {
        String v = prefs.getString("reply0x02", null);
        if (v != null) {
            return AccountStateResponse.fromJson(v);
        }
        return null;
    }
    public static ServerConfig getRecord(SharedPreferences prefs) {
        String v = prefs.getString("rr", null);
        if (v != null) {
            return ServerConfig.fromJsonString(v);
        }
        return null;
    }
    public static String getUuid(SharedPreferences prefs) {
        return prefs.getString("uuid", null);
    }
    /**
     * Returns 1 until setVpnType has stored a value.
     */
    public static int getVpnType(SharedPreferences prefs) {
        return prefs.getInt("vpn_type", 1);
    }
    public static boolean isAllowed(SharedPreferences prefs, String packageName) {
        return prefs.getBoolean("allow." + packageName, false);
    }
    public static boolean isDisallowed(SharedPreferences prefs, String packageName) {
        return prefs.getBoolean("disallow." + packageName, false);
    }
    /**
     * Returns true on the first call and writes false, so every later call returns false until the
     * "ftr2" key is cleared.
     */
    public static boolean consumeFirstRunFlag(SharedPreferences prefs) {
        boolean result = prefs.getBoolean("ftr2", true);
        if (result) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("ftr2", false);
            editor.commit();
        }
        return result;
    }
    public static boolean isRegistered(SharedPreferences prefs) {
        return prefs.getBoolean("registeredSuccessfully", false);
    }
    public static boolean isSystemAppsInitialized(SharedPreferences prefs) {
        return prefs.getBoolean("systemAppsInitialized", false);
    }
    /**
     * Reads "2_ar_0" up to "2_ar_<count-1>", where the count comes from "arn_2". Null or blank
     * slots are skipped, and so are entries that fail to parse, whose stack trace is printed. The
     * list can therefore be shorter than the count, for example 2 entries for a count of 3 if one
     * slot is blank.
     */
    public static List<ServerConfig> getRecords(SharedPreferences prefs) {
        List<ServerConfig> records = new ArrayList<ServerConfig>();
        int count = Integer.parseInt(prefs.getString("arn_2", "0"));
        for (int i=0; i<count; i++) {
            String value = prefs.getString("2_ar_" + i, null);
            ServerConfig entry = null;
            if (value != null && value.trim().length() > 0) {
                try {
                    entry = ServerConfig.fromJsonString(value.trim());
                    if (entry != null) {
                        records.add(entry);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // sorted by country code, then by region
        Collections.sort(
                records,
                new Comparator<ServerConfig>() {
                    // If either side lacks a geo or a country, the pair compares as equal, so such
                    // records keep no defined position relative to the others.
                    public int compare(ServerConfig o1, ServerConfig o2) {
                        if (o1.getGeo() != null
                                && o1.getGeo().getCountry() != null
                                && o2.getGeo() != null
                                && o2.getGeo().getCountry() != null) {
                            int cc = o1.getGeo().getCountry().compareTo(o2.getGeo().getCountry());
                            if (cc != 0) {
                                return o1.getGeo().getCountry().compareTo(o2.getGeo().getCountry());
                            } else {
                                // Subtraction can overflow for regions far apart in sign.
                                return o1.getGeo().getRegion() - o2.getGeo().getRegion();
                            }
                        } else {
                            return 0;
                        }
                    }
                }
        );
        return records;
    }
    /**
     * A null value deletes the key rather than storing null, so later reads get the caller's
     * default.
     */
    public static void putStringOrRemove(SharedPreferences prefs, String key, String value) {
        SharedPreferences.Editor editor = prefs.edit();
        if (value == null) {
            editor.remove(key);
        } else {
            editor.putString(key, value);
        }
        editor.commit();
    }
    public static void setAccount(SharedPreferences prefs, ConnectionSettings connectionSettings) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("ac_2", connectionSettings.toString());
        editor.commit();
    }
    /**
     * A null or empty array writes nothing, so the previous list and count remain. A shorter new
     * list leaves old higher-index slots in storage, but the new count keeps getRecords from
     * reading them.
     */
    public static void saveRecords(SharedPreferences prefs, ServerConfig[] records) {
        if (records != null && records.length > 0) {
            SharedPreferences.Editor editor = prefs.edit();
            int i = 0;
            for (ServerConfig entry : records) {
                // This changes the caller's own ServerConfig objects before they are serialized.
                entry.setAutoDetect(true);
                editor.putString("2_ar_" + i, entry.toJsonString());
                i++;
            }
            // The count goes into the same editor as the entries, so one commit stores both.
            editor.putString("arn_2", String.valueOf(records.length));
            editor.commit();
        }
    }
    public static void setCountryCode(SharedPreferences prefs, String code) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("countryCode", code);
        editor.commit();
    }
    /**
     * A null ticket is ignored and the previously cached one stays.
     */
    public static void setCachedDevice(SharedPreferences preferences, SessionTicket value) {
        if (value != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("ct_", value.toString());
            editor.commit();
        }
    }
    /**
     * The keys are stored hex-encoded in the format getKeyPair expects; a null pair writes
     * nothing.
     */
    public static void saveKeyPair(SharedPreferences preferences, KeyPair pair) {
        if (pair != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("privatekey", HexCodec.toHex(pair.getPrivate().getEncoded()));
            editor.putString("publickey", HexCodec.toHex(pair.getPublic().getEncoded()));
            editor.commit();
        }
    }
    public static void setReply(SharedPreferences preferences, AccountStateResponse reply) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("reply0x02", reply.toString());
        editor.commit();
    }
    public static void setRecord(SharedPreferences preferences, ServerConfig rr) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("rr", rr.toJsonString());
        editor.commit();
    }
    public static void setUuid(SharedPreferences preferences, String value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("uuid", value);
        editor.commit();
    }
}
