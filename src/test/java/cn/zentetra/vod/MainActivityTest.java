/*
 * Runs the main screen signed in against the test backend. It checks the bottom navigation built
 * from the nav config, the exit on a second back press, and the update dialog shown when the
 * backend reports a later version. The update tests raise the backend's latest version to 99.0 and
 * set it back to 1.0 in finally, so later tests see no update.
 */
package cn.zentetra.vod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import testing.BackendTest;
import testing.Shell;
import testing.Ui;

/** The main shell as a signed-in user reaches it from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends BackendTest {

    @Test
    public void bottomTabsFollowNavConfigAndBackTwiceExits() {
        MainActivity main = Shell.mainSignedIn();
        LinearLayout items = main.findViewById(R.id.bottom_nav_items);
        // Five tabs are expected, and the third one's label comes from the nav config.
        assertEquals(5, items.getChildCount());
        assertEquals("排行榜", ((TextView) items.getChildAt(2)).getText().toString());

        // A single back press must not finish the screen; the second press, sent right after,
        // does.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(main.isFinishing());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());
    }

    @Test
    public void optionalUpdateIsPutOff() {
        backend().setLatestVersion("99.0", false);
        try {
            MainActivity main = Shell.mainSignedIn();
            // Tapping tvLater is expected to dismiss the update dialog.
            Ui.tap(main.updateDialog.findViewById(R.id.tvLater));
            assertFalse(main.updateDialog.isShowing());
        } finally {
            backend().setLatestVersion("1.0", false);
        }
    }

    @Test
    public void newerVersionOnTheBackendIsDownloadedAndHandedToTheInstaller() {
        backend().setLatestVersion("99.0", false);
        // As on a device, the public Download directory sits under the external storage root.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        try {
            MainActivity main = Shell.mainSignedIn();
            assertNotNull(main.updateDialog);
            assertTrue(main.updateDialog.isShowing());
            Ui.tap(main.updateDialog.findViewById(R.id.tvUpdate));
            // The progress shows as the latest dialog; the test waits for its tvBackground label
            // to read the install text before tapping it.
            Dialog progress = ShadowDialog.getLatestDialog();
            TextView install = progress.findViewById(R.id.tvBackground);
            Ui.await(() -> "立即安装".contentEquals(install.getText()));
            Ui.tap(install);
            // Waits for the next started activity intent, which should be a VIEW of the APK's
            // content URI.
            Intent installer = Ui.awaitStarted();
            assertEquals(Intent.ACTION_VIEW, installer.getAction());
            // The APK name comes from the version with its dot replaced, so 99.0 gives
            // update_99_0.apk under the provider's app_updates path.
            assertEquals("content://cn.zentetra.vod.fileprovider/app_updates/update_99_0.apk",
                    String.valueOf(installer.getData()));
        } finally {
            backend().setLatestVersion("1.0", false);
        }
    }
}
