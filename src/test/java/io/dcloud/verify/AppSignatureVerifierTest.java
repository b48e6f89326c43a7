/*
 * Checks AppSignatureVerifier.verifyApp with a hand-built IApp. The app's confusion manager takes
 * answers from a queue: each decryptStr call returns the next queued answer and, once the queue is
 * empty, returns its input. A test thereby chooses what the verifier reads from the order of its
 * answers. setStatus stores the status in a field that stays null if it is never called.
 */
package io.dcloud.verify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.example.athree_singBox.HostTest;

import io.dcloud.common.DHInterface.IApp;
import io.dcloud.common.DHInterface.IConfusionMgr;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

public class AppSignatureVerifierTest extends HostTest {
    /**
     * Boxed so that null shows setStatus was never called.
     */
    private Byte status;

    /** The host's app; its confusion manager answers with the host's names in turn, or echoes. */
    private IApp app(String... answers) {
        Deque<String> names = new ArrayDeque<>(Arrays.asList(answers));
        IConfusionMgr confusion = new IConfusionMgr() {
            public String getODS() {
                return "";
            }

            public String decodeString(String value, boolean flag, int key) {
                return value;
            }

            public String decryptStr(String value) {
                // poll takes answers in the order they were given; with none left, the input is
                // echoed.
                return names.isEmpty() ? value : names.poll();
            }
        };
        return new IApp() {
            public IConfusionMgr getConfusionMgr() {
                return confusion;
            }

            public String obtainAppId() {
                return "__UNI__TEST";
            }

            public void setStatus(byte value) {
                status = value;
            }
        };
    }

    @Test
    public void checkValueThatDoesNotMatchFailsTheApp() {
        // With these two queued answers, verification fails. The status becomes 3, and a showing
        // dialog is titled with the fail-tips string.
        AppSignatureVerifier.verifyApp(host.activity, app(".HostSuppliedCheck", "VALUE"));
        assertEquals(Byte.valueOf((byte) 3), status);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(host.app.getString(io.dcloud.base.R.string.dcloud_onlone_fail_tips_all), shadowOf(dialog).getTitle());
    }

    @Test
    public void withoutCheckValueTheStatusStays() {
        // With no queued answers every name is echoed, so neither a status nor a dialog appears.
        AppSignatureVerifier.verifyApp(host.activity, app());
        assertNull(status);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
