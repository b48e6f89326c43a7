/*
 * Checks what Android calls directly. These are the application start hook that stores the context
 * and system services, the per-app VPN rules that pick allowed or disallowed packages, the
 * package-added broadcast that rebuilds the VPN, and the quick settings tile that follows and
 * toggles the service. install registers a package with the shadow package manager.
 * ShadowVpnServiceBuilder.established holds the last established VPN builder, which the tests read
 * after startVpn. Ports 1 and 2 serve as nodes because no node traffic is needed.
 */
package io.solsatec.sfa.bg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.service.quicksettings.Tile;

import com.example.athree_singBox.HostTest;
import com.example.athree_singBox.singBoxProxy;

import go.Seq;
import io.solsatec.sfa.database.Settings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowVpnService;

import java.util.Set;

import stubs.device.ShadowVpnServiceBuilder;

/** What Android itself calls: the app-start hook, the package receiver, the tile, and per-app VPN rules. */
public class AndroidEntryTest extends HostTest {

    /**
     * Only packages added this way count as installed, so a listed name such as
     * com.example.missing stays absent.
     */
    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(host.app.getPackageManager()).installPackage(info);
    }

    @Test
    public void hookKeepsTheApplicationAndItsServices() {
        // The hook ran during host.start, so the application is stored both here and in
        // Seq.context before any test code runs.
        assertSame(host.app, singBoxProxy.getContext());
        assertSame(host.app, Seq.context);
        assertTrue(singBoxProxy.notification != null && singBoxProxy.connectivity != null
                && singBoxProxy.powerManager != null && singBoxProxy.wifiManager != null);
    }

    @Test
    public void perAppIncludeAllowsListedInstalledAppsAndItself() throws Exception {
        install("com.example.one");
        Settings.INSTANCE.setPerAppProxyEnabled(true);
        // Mode 2 gives include behaviour: listed apps that are installed, plus this app itself,
        // become allowed apps, and the missing package is skipped.
        Settings.INSTANCE.setPerAppProxyMode(2);
        Settings.INSTANCE.setPerAppProxyList(Set.of("com.example.one", "com.example.missing"));
        startVpn(config(TUN, 1, 2));
        assertEquals("[com.example.one, cc.jalrodor.app]", ShadowVpnServiceBuilder.established.allowedApps.toString());
        assertTrue(ShadowVpnServiceBuilder.established.disallowedApps.isEmpty());
    }

    @Test
    public void perAppExcludeDisallowsListedInstalledApps() throws Exception {
        install("com.example.one");
        Settings.INSTANCE.setPerAppProxyEnabled(true);
        // With no mode set here, the list works as an exclusion. The installed listed app is
        // disallowed, this app is not added, and nothing is allowed.
        Settings.INSTANCE.setPerAppProxyList(Set.of("com.example.one", "com.example.missing"));
        startVpn(config(TUN, 1, 2));
        assertEquals("[com.example.one]", ShadowVpnServiceBuilder.established.disallowedApps.toString());
        assertTrue(ShadowVpnServiceBuilder.established.allowedApps.isEmpty());
    }

    @Test
    public void addedListedPackageRebuildsTheVpn() throws Exception {
        Settings.INSTANCE.setPerAppProxyEnabled(true);
        Settings.INSTANCE.setPerAppProxyMode(2);
        Settings.INSTANCE.setPerAppProxyList(Set.of("com.example.late"));
        startVpn(config(TUN, 1, 2));
        // Before the package exists only this app is allowed. After the install and the
        // ACTION_PACKAGE_ADDED broadcast, the VPN is built again with the new package, and the
        // last connect event is Started again.
        assertEquals("[cc.jalrodor.app]", ShadowVpnServiceBuilder.established.allowedApps.toString());
        install("com.example.late");
        host.app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.late")));
        host.pump(100);
        assertEquals("[com.example.late, cc.jalrodor.app]", ShadowVpnServiceBuilder.established.allowedApps.toString());
        assertEquals("Started", connects().get(connects().size() - 1));
    }

    @Test
    public void tileFollowsTheServiceAndATapStartsOrStopsIt() throws Exception {
        // A null prepare result means consent is already given, so start needs no activity result.
        // Starting and then stopping leaves the tile to begin from the inactive state.
        ShadowVpnService.setPrepareResult(null);
        host.call("singBoxModule", "start", config(TUN, 1, 2));
        host.call("singBoxModule", "stop");
        ServiceController<TileService> controller = Robolectric.buildService(TileService.class).create();
        TileService tile = controller.get();
        tile.onStartListening();
        host.pump(100);
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
        tile.onClick();
        // A tap starts the service asynchronously, so the test waits for ACTIVE; the second tap
        // stops it, and a short pump is enough.
        await(() -> tile.getQsTile().getState() == Tile.STATE_ACTIVE);
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());
        tile.onClick();
        host.pump(100);
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
    }
}
