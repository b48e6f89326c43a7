/*
 * Runs the VPN while the hev-socks5-tunnel native library cannot be loaded, and checks that the
 * speed display, stop and service destroy still work. System.mapLibraryName builds the platform
 * file name, for example libhev-socks5-tunnel.so on Linux. The file is renamed once before any
 * test and renamed back after all of them.
 */
package io.solsatec.sfa.bg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.content.ComponentName;

import com.example.athree_singBox.HostTest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;

/** The VPN job where the tunnel library can't be loaded: a process of its own, the library hidden. */
public class TunnelLibraryMissingTest extends HostTest {
    private static final File LIBRARY = new File(System.getProperty("java.library.path"),
            System.mapLibraryName("hev-socks5-tunnel"));
    private static final File HIDDEN = new File(LIBRARY.getPath() + ".hidden");

    @BeforeClass
    public static void hideLibrary() {
        // The class fails at once if the library file is not there to rename.
        assertTrue(LIBRARY.renameTo(HIDDEN));
    }

    @AfterClass
    public static void restoreLibrary() {
        HIDDEN.renameTo(LIBRARY);
    }

    @Test
    public void speedDisplayStopAndDestroyRunWithoutTheLibrary() throws Exception {
        startVpn(config(TUN, 1, 2));
        // The speed title has the same form as in VpnServiceTest, so the speed display runs even
        // without the library.
        await(() -> notification().extras.getString(Notification.EXTRA_TITLE).startsWith("↓"));
        assertTrue(notification().extras.getString(Notification.EXTRA_TITLE).matches("↓ .+/s {2}↑ .+/s"));
        host.call("singBoxModule", "stop");
        assertEquals("Stopped", connects().get(connects().size() - 1));
        // Destroying the service through the host's controller makes its destroy path run while
        // the library is absent.
        host.services.get(new ComponentName(host.app, VPNService.class)).destroy();
    }
}
