/*
 * Android VPN service that runs the tunnel for the chosen transport. connect starts at most one
 * worker thread, which picks a tunnel class by the profile's transport and runs it; tunnels reach
 * establishInterface through AbstractTunnel.openInterface. establishInterface applies the per-app
 * include or exclude policy from preferences, a clamped MTU, an IPv4 address from a private range
 * not yet in local use, an IPv6 address, DNS servers and routes. The tunnel, worker, start time
 * and profile are fields shared by the caller's thread and the worker, and stopTunnel, run from
 * onRevoke and onDestroy, clears them so a later connect can start again.
 */
package com.zaldarel.client.android.service;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.system.OsConstants;
import android.util.Log;

import com.zaldarel.client.android.ClientState;
import com.zaldarel.client.android.flags.PreferenceStore;
import com.zaldarel.client.android.service.handshake.UdpConnector;
import com.zaldarel.client.android.service.relay.ConnectionManager;
import com.zaldarel.client.android.service.transport.HttpTunnel;

import app.net.HttpFetcher;
import app.server.ServerConfig;
import transport.TransportProtocol;

import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.LinkedList;
import java.util.List;

/**
 * VPN service that builds the tunnel interface and runs the tunnel for the selected transport.
 */
public class DmVpnService extends VpnService {

    /**
     * Candidate IPv4 tunnel addresses, one in each private range; pickVpnAddress chooses among
     * them.
     */
    private String defaultAddressV4 = "10.137.231.108";
    private String altAddressV4A = "172.25.72.193";
    private String altAddressV4B = "192.168.159.247";
    private String vpnAddressV6 = "fd10:1010:1010:1010:1010:1010:1010:1010";
    protected TunnelListener statusListener;
    private Thread vpnThread;
    private PendingIntent configureIntent;
    private String dnsServerV4 = "8.8.8.8";
    /**
     * The IPv6 DNS entry is the IPv4-mapped form of the IPv4 DNS server, so both families resolve
     * through the same host.
     */
    private String dnsServerV6 = "::ffff:" + dnsServerV4;
    private final IBinder binder = new LocalBinder();
    private AbstractTunnel tunnel = null;
    /**
     * -1 until the first connect; afterwards the wall-clock time taken just after the worker
     * thread was started.
     */
    private long connectStartTime = -1;
    private ServerConfig currentProfile = null;

    /**
     * Handed out by onBind. getService returns the enclosing service, a transaction with code
     * LAST_CALL_TRANSACTION runs onRevoke and so stops the tunnel, and every other code goes to
     * the default Binder handling.
     */
    public class LocalBinder extends Binder {

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == IBinder.LAST_CALL_TRANSACTION) {
                revokeFromBinder();
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private void revokeFromBinder() {
            DmVpnService.this.onRevoke();
        }

        public DmVpnService getService() {
            return DmVpnService.this;
        }
    }

    // Picks a tunnel address from a private range that no local interface uses yet.
    private String pickVpnAddress() {
        // Only site-local addresses count, so a public address starting with 172. is ignored; if
        // listing interfaces fails, the list is empty and the default is used.
        boolean has172 = false;
        boolean has10 = false;
        boolean has192 = false;
        List<InetAddress> addressList;
        try {
            addressList = HttpFetcher.getLocalAddresses();
        } catch (SocketException e) {
            addressList = new LinkedList<>();
            e.printStackTrace();
        }
        for (InetAddress inetAddress : addressList) {
            if (inetAddress.isSiteLocalAddress()) {
                String hostAddress = inetAddress.getHostAddress();
                if (hostAddress.startsWith("172.")) {
                    has172 = true;
                } else if (hostAddress.startsWith("10.")) {
                    has10 = true;
                } else if (hostAddress.startsWith("192.168.")) {
                    has192 = true;
                }
            }
        }
        // Preference order is the 10 range, then 172, then 192.168; for example, a device holding
        // only a 10.x Wi-Fi address gets the 172-range address. When all three ranges are already
        // used, it falls back to the 10-range default.
        if (!has10) {
            return this.defaultAddressV4;
        }
        if (!has172) {
            return this.altAddressV4A;
        }
        if (!has192) {
            return this.altAddressV4B;
        }
        return this.defaultAddressV4;
    }

    public ParcelFileDescriptor establishInterface(String labelName) {
        VpnService.Builder builder = new VpnService.Builder();
        PackageManager packageManager = getPackageManager();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Per-app policy by vpnType: 1 excludes only this app's package; 2 is an allow-list that
        // routes only enabled packages allowed in preferences whose names lack the substring
        // tested below; any other value is a deny-list excluding this app, every enabled package
        // marked disallowed and every enabled package containing that substring.
        int vpnType = PreferenceStore.getVpnType(prefs);
        if (vpnType == 1) {
            try {
                String selfPackageName = "com.zaldarel.vpn";
                builder.addDisallowedApplication(selfPackageName);
                Log.i("perappvpn", "disallow app " + selfPackageName);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (vpnType == 2) {
            // If no package ends up allowed, the builder has no allow-list and Android routes
            // every app through the VPN.
            List<ApplicationInfo> allPkgs = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
            for (ApplicationInfo pkg : allPkgs) {
                String pkgName = pkg.packageName;
                boolean isEnabled = pkg.enabled;
                if (isEnabled && !pkgName.contains("zaldarel") && PreferenceStore.isAllowed(prefs, pkgName)) {
                    try {
                        builder.addAllowedApplication(pkgName);
                        // isSystem only feeds the log line: a package without a launch intent is
                        // reported as system.
                        boolean isSystem = (packageManager.getLaunchIntentForPackage(pkgName) == null);
                        Log.i("perappvpn", "allow - checked - system = " + isSystem + " - " + pkgName);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                } else {
                    boolean isSystem = (packageManager.getLaunchIntentForPackage(pkgName) == null);
                    Log.i("perappvpn", "allow - unchecked - system = " + isSystem + " - " + pkgName);
                }
            }
        } else {
            String selfPackageName = "com.zaldarel.vpn";
            try {
                builder.addDisallowedApplication(selfPackageName);
                Log.i("perappvpn", "disallow app " + selfPackageName);
            } catch (Exception e) {
                e.printStackTrace();
            }
            List<ApplicationInfo> allPkgs = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
            for (ApplicationInfo pkg : allPkgs) {
                String pkgName = pkg.packageName;
                boolean isEnabled = pkg.enabled;
                if (isEnabled && (PreferenceStore.isDisallowed(prefs, pkgName) || pkgName.contains("zaldarel"))) {
                    try {
                        builder.addDisallowedApplication(pkgName);
                        boolean isSystem = (packageManager.getLaunchIntentForPackage(pkgName) == null);
                        Log.i("perappvpn", "disallow - checked - system = " + isSystem + " - " + pkgName);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                } else {
                    boolean isSystem = (packageManager.getLaunchIntentForPackage(pkgName) == null);
                    Log.i("perappvpn", "disallow - unchecked - system = " + isSystem + " - " + pkgName);
                }
            }
        }
        int mtu;
        int mtuMax = 1436;
        int mtuMin = 1340;
        // The value is clamped into 1340 to 1436: the default 1400 passes unchanged, 1500 becomes
        // 1436 and 1200 becomes 1340. A non-numeric preference throws NumberFormatException out of
        // this method.
        SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String mtuString = appPrefs.getString("mtu", "1400");
        mtu = Integer.parseInt(mtuString);
        int mtuSet = Math.min(mtuMax, Math.max(mtuMin, mtu));
        builder.setMtu(mtuSet);
        // From Lollipop on, both IPv4 and IPv6 are explicitly allowed, so neither family is
        // blocked merely for lacking an address or route in the builder.
        if (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT) {
            builder.allowFamily(OsConstants.AF_INET);
            builder.allowFamily(OsConstants.AF_INET6);
        }
        // The IPv4 address gets a /30 prefix and the IPv6 address a /64.
        int prefix = 30;
        builder.addAddress(pickVpnAddress(), prefix);
        prefix = 64;
        builder.addAddress(vpnAddressV6, prefix);
        builder.addDnsServer(dnsServerV4);
        builder.addDnsServer(dnsServerV6);
        builder.addRoute("0.0.0.0", 5);
        builder.addRoute("8.0.0.0", 7);
        builder.addRoute("11.0.0.0", 8);
        builder.addRoute("12.0.0.0", 6);
        builder.addRoute("16.0.0.0", 4);
        builder.addRoute("32.0.0.0", 3);
        builder.addRoute("64.0.0.0", 2);
        builder.addRoute("128.0.0.0", 3);
        builder.addRoute("160.0.0.0", 5);
        builder.addRoute("168.0.0.0", 6);
        builder.addRoute("172.0.0.0", 12);
        builder.addRoute("172.32.0.0", 11);
        builder.addRoute("172.64.0.0", 10);
        builder.addRoute("172.128.0.0", 9);
        builder.addRoute("173.0.0.0", 8);
        builder.addRoute("174.0.0.0", 7);
        builder.addRoute("176.0.0.0", 4);
        builder.addRoute("192.0.0.0", 10);
        builder.addRoute("192.64.0.0", 10);
        builder.addRoute("192.128.0.0", 11);
        builder.addRoute("192.160.0.0", 13);
        builder.addRoute("192.169.0.0", 16);
        builder.addRoute("192.170.0.0", 15);
        builder.addRoute("192.172.0.0", 14);
        builder.addRoute("192.176.0.0", 12);
        builder.addRoute("192.192.0.0", 10);
        builder.addRoute("193.0.0.0", 8);
        builder.addRoute("194.0.0.0", 7);
        builder.addRoute("196.0.0.0", 6);
        builder.addRoute("200.0.0.0", 5);
        builder.addRoute("208.0.0.0", 4);
        try {
            // A single ::/0 route sends all IPv6 traffic through the tunnel.
            builder.addRoute(InetAddress.getByName("::0"), 0);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        // establish returns null when the app has not been prepared for VPN or consent was
        // withdrawn, and openInterface turns that null into an exception.
        return builder.setSession(labelName).setConfigureIntent(configureIntent).establish();
    }

    public AbstractTunnel getTunnel() {
        return tunnel;
    }

    public ServerConfig getProfile() {
        return currentProfile;
    }

    public long getConnectStartTime() {
        return connectStartTime;
    }

    /**
     * Stops the tunnel and then interrupts the worker. The finally blocks clear both fields even
     * if stop throws, so a following connect can start a new worker, and the worker is interrupted
     * but not waited for.
     */
    public void stopTunnel() {
        if (tunnel != null) {
            try {
                tunnel.stop();
            } finally {
                tunnel = null;
            }
        }
        if (vpnThread != null) {
            try {
                vpnThread.interrupt();
            } catch (Exception ignored) {
            } finally {
                vpnThread = null;
            }
        }
    }

    /**
     * Drops the tunnel and thread references without stopping or interrupting them, unlike
     * stopTunnel.
     */
    public void resetState() {
        if (tunnel != null) {
            tunnel = null;
        }
        if (vpnThread != null) {
            vpnThread = null;
        }
    }

    /**
     * Replays the current progress to the new listener at once, 0 when no tunnel exists, and
     * attaches it to a running tunnel; the field also serves tunnels that connect creates later.
     */
    public void setStatusListener(TunnelListener listener) {
        statusListener = listener;
        int progress = 0;
        if (tunnel != null) {
            tunnel.setListener(listener);
            progress = tunnel.getProgress();
        }
        listener.onProgress(progress);
    }

    public void onStatusCode(int statusCode) {
    }

    public void connect(final ServerConfig profile, final byte flags, final boolean reconnect) {
        // currentProfile is updated even when a worker already exists; the call then returns
        // without starting anything, and the running tunnel keeps its own profile.
        currentProfile = profile;
        if (vpnThread != null) {
            return;
        }
        vpnThread = new Thread(new Runnable() {

            @Override
            public void run() {
                // A null profile ends the worker silently while vpnThread stays set, so later
                // connect calls return early until stopTunnel or resetState clears it.
                if (profile == null) {
                    return;
                }
                try {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(DmVpnService.this);
                    boolean v2Reconnect = prefs.getBoolean("network_reconnect2", false);
                    // A profile without a transport is set to UDP in place, so the caller's object
                    // changes too.
                    if (profile.getProtocol() == null) {
                        profile.setProtocol(TransportProtocol.UDP);
                    }
                    if (profile.getProtocol().equals(TransportProtocol.UDP)) {
                        // Only the UDP path copies these two preference switches into ClientState
                        // before the connector is built.
                        ClientState.logEnabled = prefs.getBoolean("network_usedummyrelay", false);
                        ClientState.isReconnecting = prefs.getBoolean("network_usedummyrelay2", false);
                        tunnel = new UdpConnector(DmVpnService.this, profile, flags, reconnect, v2Reconnect);
                    } else if (profile.getProtocol().equals(TransportProtocol.HTTPS)) {
                        tunnel = new HttpTunnel(DmVpnService.this, profile, flags, true);
                    } else if (profile.getProtocol().equals(TransportProtocol.HTTP) || profile.getProtocol().equals(TransportProtocol.TCP)) {
                        // no tunnel is created for HTTP or TCP
                        throw new IllegalStateException("No tunnel for " + profile.getProtocol());
                    } else if (profile.getProtocol().equals(TransportProtocol.WS)) {
                        tunnel = new ConnectionManager(DmVpnService.this, profile, flags, false, v2Reconnect);
                    } else if (profile.getProtocol().equals(TransportProtocol.WSS)) {
                        tunnel = new ConnectionManager(DmVpnService.this, profile, flags, true, v2Reconnect);
                    } else {
                        throw new IllegalStateException("No tunnel for " + profile.getProtocol());
                    }
                    // The listener is attached before start2 so that progress reported during
                    // start reaches it.
                    tunnel.setListener(statusListener);
                    tunnel.start2();
                } catch (Exception e) {
                    // Covers the HTTP, TCP and unknown-transport throws as well as failures in the
                    // tunnel constructors and start2; progress is reset to 0 before event 999 with
                    // parameter 0 is sent.
                    e.printStackTrace();
                    // The listener learns that no connection was made, as a refusing tunnel tells it.
                    statusListener.onProgress(0);
                    statusListener.onEvent(999, 0);
                }
            }
        }, "TunnelVpnService");
        vpnThread.start();
        // Recorded on the calling thread right after the worker starts, not when the tunnel
        // actually connects.
        connectStartTime = System.currentTimeMillis();
    }

    /**
     * Runs the same teardown as a system revoke.
     */
    public void revoke() {
        onRevoke();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopTunnel();
    }

    @Override
    public void onRevoke() {
        super.onRevoke();
        stopTunnel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks Android to recreate the service after it is killed; this method itself
        // does not reconnect, since it never calls connect.
        return START_STICKY;
    }

}
