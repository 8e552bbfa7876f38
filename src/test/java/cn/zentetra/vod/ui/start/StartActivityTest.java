package cn.zentetra.vod.ui.start;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Before;

import app.session.UserSession;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.zentetra.vod.MainActivity;
import cn.zentetra.vod.ui.login.LoginActivity;
import cn.zentetra.vod.ui.maintenance.MaintenanceModeActivity;
import cn.zentetra.vod.utils.StartupManager;
import testing.BackendTest;
import testing.Ui;

/** The launcher: bootstrap from the backend, then login, main or the maintenance screen. */
@RunWith(RobolectricTestRunner.class)
public class StartActivityTest extends BackendTest {

    @Before
    public void freshPreferences() {
        StartupManager.instance = null;
    }

    private static String launch() {
        Robolectric.buildActivity(StartActivity.class).setup();
        Intent next = Ui.awaitStarted();
        return next.getComponent().getClassName();
    }

    @Test
    public void freshInstallGoesToLogin() {
        UserSession.INSTANCE.clearTokens();
        assertEquals(LoginActivity.class.getName(), launch());
    }

    @Test
    public void signedInUserGoesToMain() {
        signIn("demo", "demo123");
        assertEquals(MainActivity.class.getName(), launch());
    }

    @Test
    public void maintenanceOpensMaintenanceScreen() {
        backend().setMaintenance(true);
        try {
            assertEquals(MaintenanceModeActivity.class.getName(), launch());
        } finally {
            backend().setMaintenance(false);
        }
    }
}
