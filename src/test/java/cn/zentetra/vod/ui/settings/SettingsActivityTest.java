package cn.zentetra.vod.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.session.UserSession;
import cn.zentetra.vod.R;
import testing.BackendTest;
import testing.Ui;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest extends BackendTest {

    @Test
    public void checksForUpdateThenLogsOut() {
        signIn("demo", "demo123");
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        View logout = a.findViewById(R.id.btn_logout);
        assertEquals(View.VISIBLE, logout.getVisibility());

        a.findViewById(R.id.rl_check_update).performClick();
        String latest = a.getString(R.string.already_latest_version);
        Ui.await(() -> latest.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(latest, ShadowToast.getTextOfLatestToast());

        logout.performClick();
        assertFalse(UserSession.INSTANCE.hasSession());
        assertTrue(a.isFinishing());
    }
}
