/*
 * Walks the settings screens reached from Mine's settings row. One test checks for an update and
 * then logs out. Another toggles mobile play, picks a download path and a player, and checks the
 * resulting toasts. A third follows the diagnosis and privacy rows to the screens they start. Rows
 * whose target is only identified, not exercised, are checked by the class name of the started
 * intent through the local tapStarts helper.
 */
package cn.zentetra.vod.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.session.UserSession;
import cn.zentetra.vod.R;
import cn.zentetra.vod.ui.agreement.AgreementActivity;
import cn.zentetra.vod.ui.down.DownloadConcurrentCountActivity;
import cn.zentetra.vod.ui.game.WebViewActivity;
import testing.BackendTest;
import testing.Shell;
import testing.NewUser;
import testing.Ui;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest extends BackendTest {

    @Test
    public void checksForUpdateThenLogsOut() {
        NewUser.signUp("settings");
        SettingsActivity a = Shell.tapOpens(Shell.mine(Shell.main()), R.id.llSettings, SettingsActivity.class);

        Ui.tap(a.findViewById(R.id.rl_check_update));
        String latest = a.getString(R.string.already_latest_version);
        // The update check answers asynchronously, so the test waits for the "already latest"
        // toast before asserting it.
        Ui.await(() -> latest.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(latest, ShadowToast.getTextOfLatestToast());

        Ui.tap(a.findViewById(R.id.btn_logout));
        // Logout is checked right after the tap with no waiting: the session is already cleared
        // and the screen is already finishing.
        assertFalse(UserSession.INSTANCE.hasSession());
        assertTrue(a.isFinishing());
    }

    /**
     * Taps the row, waits for the next started intent and returns the class name of its component,
     * without building that activity. It suits explicit intents only, because an intent started by
     * action alone has no component; that is why the camera-permission row is checked by its
     * action instead.
     */
    private static String tapStarts(android.app.Activity from, int row) {
        Ui.tap(from.findViewById(row));
        return Ui.awaitStarted().getComponent().getClassName();
    }

    @Test
    public void playAndDownloadRowsSwitchAndOpenTheirScreens() {
        SettingsActivity s = Shell.tapOpens(Shell.mine(Shell.mainSignedIn()), R.id.llSettings, SettingsActivity.class);
        PlayDownloadActivity pd = Shell.tapOpens(s, R.id.rl_play_download, PlayDownloadActivity.class);
        // The row flips the flag on each tap, so two taps prove it switches both ways and leave
        // mobile play not allowed.
        Ui.tap(pd.findViewById(R.id.rl_allow_mobile_play));
        assertTrue(PlayDownloadActivity.Companion.isMobilePlayAllowed());
        Ui.tap(pd.findViewById(R.id.rl_allow_mobile_play));
        assertFalse(PlayDownloadActivity.Companion.isMobilePlayAllowed());
        assertEquals(DownloadConcurrentCountActivity.class.getName(), tapStarts(pd, R.id.rl_download_concurrent_count));

        // The download path and player screens are both opened from the play-download screen,
        // which stays underneath.
        DownloadPathActivity path = Shell.tapOpens(pd, R.id.rl_download_path, DownloadPathActivity.class);
        Ui.tap(path.findViewById(R.id.ll_internal_storage));
        assertEquals("下载路径已设置为内部存储", ShadowToast.getTextOfLatestToast());
        PlayerSettingsActivity player = Shell.tapOpens(pd, R.id.rl_player_settings, PlayerSettingsActivity.class);
        Ui.tap(player.findViewById(R.id.ll_player_exo));
        // The toast comes from a format resource, so the expected text is built with the same
        // resource and the argument "Exo" rather than written out.
        assertEquals(player.getString(R.string.player_switched_to, "Exo"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void diagnosisAndPrivacyRowsOpenTheirPages() {
        SettingsActivity s = Shell.tapOpens(Shell.mine(Shell.mainSignedIn()), R.id.llSettings, SettingsActivity.class);
        NetworkDiagnosisActivity d = Shell.tapOpens(s, R.id.rl_network_diagnosis, NetworkDiagnosisActivity.class);
        assertEquals(NetworkCheckActivity.class.getName(), tapStarts(d, R.id.rl_check_network));
        assertEquals(WebViewActivity.class.getName(), tapStarts(d, R.id.rl_speed_test));

        PrivacyActivity p = Shell.tapOpens(s, R.id.rl_privacy, PrivacyActivity.class);
        Ui.tap(p.findViewById(R.id.rl_camera_permission));
        // The camera row opens the system app-details settings, an intent identified by its
        // action.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Ui.awaitStarted().getAction());
        assertEquals(AgreementActivity.class.getName(), tapStarts(p, R.id.rl_privacy_policy));
    }
}
