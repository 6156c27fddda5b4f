// Stand-in for the VPN device (the system's TUN interface) under Robolectric: a shadow of
// android.net.VpnService.Builder, registered for every run in src/test/resources/robolectric.properties.
// Robolectric's own ShadowVpnService covers prepare() only, and the real establish() needs the
// system VPN service. This shadow records what the service sets and hands out one end of a pipe
// as the TUN fd; a run reads the result back through getLastEstablished().
package com.renrivio.vpn.stubs;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {

    private static volatile Established lastEstablished;

    @RealObject
    private VpnService.Builder realBuilder;

    private String session;
    private int mtu;
    private final List<String> addresses = new ArrayList<>();
    private final List<String> routes = new ArrayList<>();
    private final List<String> dnsServers = new ArrayList<>();
    private List<String> allowedApplications;
    private List<String> disallowedApplications;

    /** What the last successful establish() was built with; null before the first one. */
    public static Established getLastEstablished() {
        return lastEstablished;
    }

    @Resetter
    public static void reset() {
        lastEstablished = null;
    }

    @Implementation
    protected VpnService.Builder setSession(String session) {
        this.session = session;
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        // Any value is kept here, whereas VpnService.Builder throws IllegalArgumentException for
        // an MTU of zero or less.
        this.mtu = mtu;
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        // The address and prefix length go unchecked here, whereas VpnService.Builder throws
        // IllegalArgumentException on a bad one.
        addresses.add(address + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addAddress(InetAddress address, int prefixLength) {
        return addAddress(address.getHostAddress(), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        // Routes go unchecked too, unlike VpnService.Builder.
        routes.add(address + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addRoute(InetAddress address, int prefixLength) {
        return addRoute(address.getHostAddress(), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        dnsServers.add(address);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(InetAddress address) {
        return addDnsServer(address.getHostAddress());
    }

    /** As on a device: the package must be installed, and allowed and disallowed lists don't mix. */
    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName)
            throws PackageManager.NameNotFoundException {
        if (disallowedApplications != null) {
            throw new UnsupportedOperationException("addDisallowedApplication already called");
        }
        verifyApp(packageName);
        if (allowedApplications == null) {
            allowedApplications = new ArrayList<>();
        }
        allowedApplications.add(packageName);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName)
            throws PackageManager.NameNotFoundException {
        if (allowedApplications != null) {
            throw new UnsupportedOperationException("addAllowedApplication already called");
        }
        verifyApp(packageName);
        if (disallowedApplications == null) {
            disallowedApplications = new ArrayList<>();
        }
        disallowedApplications.add(packageName);
        return realBuilder;
    }

    /**
     * Returns null, as the system does, while the app holds no VPN consent (VpnService.prepare(),
     * i.e. ShadowVpnService's prepare result, is not null); otherwise one end of a pipe.
     */
    @Implementation
    protected ParcelFileDescriptor establish() {
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) {
            return null;
        }
        ParcelFileDescriptor[] pipe;
        try {
            pipe = ParcelFileDescriptor.createPipe();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        lastEstablished = new Established(this, pipe[0], pipe[1]);
        return pipe[0];
    }

    private static void verifyApp(String packageName) throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
    }

    private static List<String> copy(List<String> list) {
        return list == null ? null : Collections.unmodifiableList(new ArrayList<>(list));
    }

    /** One established TUN interface. Allowed / disallowed lists are null when never set. */
    public static final class Established {
        public final String session;
        public final int mtu;
        public final List<String> addresses;
        public final List<String> routes;
        public final List<String> dnsServers;
        public final List<String> allowedApplications;
        public final List<String> disallowedApplications;
        /** The descriptor handed to the service as the TUN fd. */
        public final ParcelFileDescriptor tun;
        /** The other end of the pipe, the device side. */
        public final ParcelFileDescriptor peer;

        Established(ShadowVpnServiceBuilder builder, ParcelFileDescriptor tun, ParcelFileDescriptor peer) {
            this.session = builder.session;
            this.mtu = builder.mtu;
            this.addresses = copy(builder.addresses);
            this.routes = copy(builder.routes);
            this.dnsServers = copy(builder.dnsServers);
            this.allowedApplications = copy(builder.allowedApplications);
            this.disallowedApplications = copy(builder.disallowedApplications);
            this.tun = tun;
            this.peer = peer;
        }
    }
}
