package cn.zentetra.vod.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.session.UserSession;
import cn.zentetra.vod.R;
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
        Ui.await(() -> latest.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(latest, ShadowToast.getTextOfLatestToast());

        Ui.tap(a.findViewById(R.id.btn_logout));
        assertFalse(UserSession.INSTANCE.hasSession());
        assertTrue(a.isFinishing());
    }
}
