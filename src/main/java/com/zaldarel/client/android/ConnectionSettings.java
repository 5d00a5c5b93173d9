/*
 * Holds one connection choice (transport, entry relay, flags and exit relay) and converts it to
 * and from a tab-separated line. toString writes six fields, each followed by a tab, and parse
 * reads that form back. parse also accepts an older five-field form that has no flags field.
 */
package com.zaldarel.client.android;

import transport.TransportProtocol;

public class ConnectionSettings {

    /**
     * These defaults hold when nothing is set or parsed: UDP, country "UN", region 0 and flags 0.
     */
    private TransportProtocol protocol = TransportProtocol.UDP;

    private String entryCountry = "UN";
    private int entryRegion =  0;
    private int flags = 0;


    private String exitCountry = "UN";
    private int exitRegion = 0;

    public ConnectionSettings() {
    }

    /**
     * Returns null for null input. A missing field throws ArrayIndexOutOfBoundsException, a
     * non-numeric region or flags value throws NumberFormatException, and an unknown protocol name
     * throws IllegalArgumentException from valueOf.
     */
    public static ConnectionSettings parse(String settingsString) {

        if (settingsString == null)
            return null;

        String[] token = settingsString.split("\t");

        ConnectionSettings connectionSettings = new ConnectionSettings();

        connectionSettings.setProtocol(TransportProtocol.valueOf(token[0]));

        connectionSettings.setEntryCountry(token[1]);
        connectionSettings.setEntryRegion(Integer.parseInt(token[2]));

        int index = 3;
        // With six or more fields, flags sit at index 3 and push the exit fields along by one.
        // With UDP, US, 0, DE and 2 joined by tabs there are five fields, so flags stay 0 and the
        // exit is DE, region 2.
        if (token.length > 5) {
            connectionSettings.setFlags(Integer.parseInt(token[index]));
            index++;
        }
        connectionSettings.setExitCountry(token[index]);
        index++;
        connectionSettings.setExitRegion(Integer.parseInt(token[index]));

        return connectionSettings;
    }

    public TransportProtocol getProtocol() {
        return protocol;
    }

    public String getEntryCountry() {
        return entryCountry;
    }

    public int getEntryRegion() {
        return entryRegion;
    }

    public int getFlags() { return flags;}

    public String getExitCountry() {
        return exitCountry;
    }

    public int getExitRegion() {
        return exitRegion;
    }

    public void setProtocol(TransportProtocol protocol) {
        this.protocol = protocol;
    }

    public void setEntryCountry(String entryCountry) {
        this.entryCountry = entryCountry;
    }

    public void setEntryRegion(int entryRegion) {
        this.entryRegion = entryRegion;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void setExitCountry(String exitCountry) {
        this.exitCountry = exitCountry;
    }

    public void setExitRegion(int exitRegion) {
        this.exitRegion = exitRegion;
    }

    @Override
    public String toString() {
        // The trailing tab leaves an empty last field that String.split drops, so parse sees six
        // tokens and reads the flags back.
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append(getProtocol().name()).append("\t");
        stringBuffer.append(getEntryCountry()).append("\t").append(getEntryRegion()).append("\t");
        stringBuffer.append(getFlags()).append("\t");
        stringBuffer.append(getExitCountry()).append("\t").append(getExitRegion()).append("\t");
        return stringBuffer.toString();
    }
}
