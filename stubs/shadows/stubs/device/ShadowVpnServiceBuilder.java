/*
 * Records each builder call into its own Vpn and publishes that Vpn in the static field when
 * establish() runs.
 */
package stubs.device;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ProxyInfo;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the device's VPN under Robolectric, where VpnService.Builder does not work: keeps
 * what the builder is given, and establish() returns a working descriptor (a temporary file) and
 * records the VPN as established.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    /** The VPN that the last establish() set up, or null. */
    public static volatile Vpn established;

    public static final class Vpn {
        public String session;
        public int mtu;
        public final List<String> addresses = new ArrayList<>();
        public final List<String> routes = new ArrayList<>();
        public final List<String> dnsServers = new ArrayList<>();
        public final List<String> allowedApps = new ArrayList<>();
        public final List<String> disallowedApps = new ArrayList<>();
        public ProxyInfo httpProxy;

        @Override
        public String toString() {
            return "session=" + session + " mtu=" + mtu + " addresses=" + addresses + " routes=" + routes
                    + " dns=" + dnsServers + " allowed=" + allowedApps + " disallowed=" + disallowedApps
                    + " httpProxy=" + (httpProxy == null ? "none" : httpProxy.getHost() + ":" + httpProxy.getPort());
        }
    }

    @RealObject
    private VpnService.Builder real;
    private final Vpn vpn = new Vpn();

    @Implementation
    protected VpnService.Builder setSession(String session) {
        vpn.session = session;
        return real;
    }

    /**
     * Unlike Android, which throws IllegalArgumentException for a bad MTU, address or prefix
     * length, these setters store any value.
     */
    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        vpn.mtu = mtu;
        return real;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        vpn.addresses.add(address + "/" + prefixLength);
        return real;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        vpn.routes.add(address + "/" + prefixLength);
        return real;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        vpn.dnsServers.add(address);
        return real;
    }

    /** Like the device, an app that is not installed is refused. */
    private void checkInstalled(String packageName) throws PackageManager.NameNotFoundException {
        Context service = ReflectionHelpers.getField(real, "this$0");
        service.getPackageManager().getPackageInfo(packageName, 0);
    }

    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        checkInstalled(packageName);
        vpn.allowedApps.add(packageName);
        return real;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        checkInstalled(packageName);
        vpn.disallowedApps.add(packageName);
        return real;
    }

    @Implementation
    protected VpnService.Builder setHttpProxy(ProxyInfo proxyInfo) {
        vpn.httpProxy = proxyInfo;
        return real;
    }

    /**
     * Android returns null if the app was not prepared; this stub always returns a descriptor, of
     * a temporary file, not a TUN interface.
     */
    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        File tun = File.createTempFile("tun", null);
        tun.deleteOnExit();
        established = vpn;
        return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
    }
}
