/*
 * Stand-in for the TUN device, which Robolectric does not have: a shadow of VpnService.Builder,
 * registered for the runs in robolectric.properties. It records the interface's configuration,
 * and establish() returns a descriptor on one end of a connected pair of loopback UDP sockets, so
 * each read and write carries one packet as on a real TUN device. The other end stays with the
 * run: write() puts an app's packet into the tunnel, read() takes a packet the tunnel delivered.
 * Needs --add-exports java.base/sun.nio.ch=ALL-UNNAMED for the socket's file descriptor.
 */
package standin;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class TunDevice {

    /**
     * One established interface: its configuration and the run's end of the device.
     */
    public static class Tun {
        public final List<String> addresses = new CopyOnWriteArrayList<>();
        public final List<String> routes = new CopyOnWriteArrayList<>();
        public final List<String> dnsServers = new CopyOnWriteArrayList<>();
        public final List<String> allowedApplications = new CopyOnWriteArrayList<>();
        public final List<String> disallowedApplications = new CopyOnWriteArrayList<>();
        public volatile int mtu = 0;
        public volatile String session = null;
        private DatagramChannel deviceEnd;

        /**
         * An app sends a packet: the tunnel reads it from the interface.
         */
        public void write(byte[] packet) throws IOException {
            deviceEnd.write(ByteBuffer.wrap(packet));
        }

        /**
         * The next packet the tunnel wrote to the interface, or null after the timeout.
         */
        public byte[] read(int timeoutMillis) throws IOException {
            DatagramPacket packet = new DatagramPacket(new byte[65536], 65536);
            deviceEnd.socket().setSoTimeout(timeoutMillis);
            try {
                deviceEnd.socket().receive(packet);
            } catch (SocketTimeoutException e) {
                return null;
            }
            return Arrays.copyOf(packet.getData(), packet.getLength());
        }
    }

    private static volatile Tun last = null;

    @RealObject
    private VpnService.Builder builder;

    private final Tun config = new Tun();

    /**
     * The interface the last establish() made, or null.
     */
    public static Tun last() {
        return last;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        // Android throws IllegalArgumentException on a bad address or prefix length; this stub
        // records any value.
        config.addresses.add(address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        config.routes.add(address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(InetAddress address, int prefixLength) {
        config.routes.add(address.getHostAddress() + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        config.dnsServers.add(address);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName) {
        // Android throws for an uninstalled package or when disallowed apps are also set; this
        // stub records any name.
        config.allowedApplications.add(packageName);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) {
        config.disallowedApplications.add(packageName);
        return builder;
    }

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        config.mtu = mtu;
        return builder;
    }

    @Implementation
    protected VpnService.Builder setSession(String session) {
        config.session = session;
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws Exception {
        // Android returns null here when the app is not prepared for VPN; this stub always makes
        // an interface.
        final DatagramChannel appEnd = DatagramChannel.open().bind(new InetSocketAddress("127.0.0.1", 0));
        final DatagramChannel deviceEnd = DatagramChannel.open().bind(new InetSocketAddress("127.0.0.1", 0));
        appEnd.connect(deviceEnd.getLocalAddress());
        deviceEnd.connect(appEnd.getLocalAddress());
        config.deviceEnd = deviceEnd;
        final FileDescriptor fd = (FileDescriptor) Class.forName("sun.nio.ch.SelChImpl").getMethod("getFD").invoke(appEnd);
        last = config;
        return new ParcelFileDescriptor(ParcelFileDescriptor.open(new File("/dev/null"), ParcelFileDescriptor.MODE_READ_WRITE)) {
            @Override
            public FileDescriptor getFileDescriptor() {
                return fd;
            }

            /**
             * An empty packet first wakes a reader blocked on the interface.
             */
            @Override
            public void close() throws IOException {
                if (appEnd.isOpen()) {
                    deviceEnd.write(ByteBuffer.allocate(0));
                    appEnd.close();
                }
            }
        };
    }
}
