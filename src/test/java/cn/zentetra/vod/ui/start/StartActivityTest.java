/*
 * Checks where the launcher routes after it bootstraps from the backend. With no stored tokens it
 * goes to login. A signed-in user sees a countdown on the skip label and can tap it to go straight
 * to main. A topic deep link opens that topic, while a link with a non-numeric video id falls back
 * to main. A backend in maintenance mode leads to the maintenance screen.
 */
package cn.zentetra.vod.ui.start;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import org.junit.Before;

import app.session.UserSession;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.zentetra.vod.MainActivity;
import cn.zentetra.vod.R;
import cn.zentetra.vod.ui.login.LoginActivity;
import cn.zentetra.vod.ui.maintenance.MaintenanceModeActivity;
import cn.zentetra.vod.ui.specialtopic.TopicDetailActivity;
import cn.zentetra.vod.utils.StartupManager;
import testing.BackendTest;
import testing.Ui;

/** The launcher: bootstrap from the backend, then login, main or the maintenance screen. */
@RunWith(RobolectricTestRunner.class)
public class StartActivityTest extends BackendTest {

    @Before
    public void freshPreferences() {
        // Clearing the static instance makes each test start the startup manager anew instead of
        // reusing one left by an earlier test.
        StartupManager.instance = null;
    }

    /**
     * Launches the activity with no intent and returns the class name of whichever screen it
     * starts next.
     */
    private static String launch() {
        Robolectric.buildActivity(StartActivity.class).setup();
        Intent next = Ui.awaitStarted();
        return next.getComponent().getClassName();
    }

    @Test
    public void freshInstallGoesToLogin() {
        // With the tokens cleared, no stored session exists, as on a first launch.
        UserSession.INSTANCE.clearTokens();
        assertEquals(LoginActivity.class.getName(), launch());
    }

    @Test
    public void signedInUserSkipsTheSplashToMain() {
        signIn("demo", "demo123");
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        TextView skip = start.findViewById(R.id.tv_splash_skip);
        // The label counts down, so seeing 3 and then 2 proves the timer ticks before the tap cuts
        // it short.
        Ui.await(() -> Ui.shows(skip, "跳过 3"));
        Ui.await(() -> Ui.shows(skip, "跳过 2"));
        Ui.tap(skip);
        assertEquals(MainActivity.class.getName(), Ui.awaitStarted().getComponent().getClassName());
    }

    @Test
    public void topicLinkOpensTheTopicAndAnUnreadableLinkStartsNormally() {
        signIn("demo", "demo123");
        Intent topic = new Intent(Intent.ACTION_VIEW, Uri.parse("iqtv://topic?topic_id=2"));
        Robolectric.buildActivity(StartActivity.class, topic).setup();
        Intent next = Ui.awaitStarted();
        assertEquals(TopicDetailActivity.class.getName(), next.getComponent().getClassName());
        // The topic id comes back as the string "2", read from the started intent by the detail
        // screen's own reader.
        assertEquals("2", TopicDetailActivity.readTopicId(next));

        // The id "abc" is not a number, so the launcher is expected to start main instead of
        // playing anything.
        Intent unreadable = new Intent(Intent.ACTION_VIEW, Uri.parse("iqtv://play?vod_id=abc"));
        Robolectric.buildActivity(StartActivity.class, unreadable).setup();
        assertEquals(MainActivity.class.getName(), Ui.awaitStarted().getComponent().getClassName());
    }

    @Test
    public void maintenanceOpensMaintenanceScreen() {
        backend().setMaintenance(true);
        // The finally block turns maintenance off again even when the assertion fails, so later
        // tests on the same backend are not routed to the maintenance screen.
        try {
            assertEquals(MaintenanceModeActivity.class.getName(), launch());
        } finally {
            backend().setMaintenance(false);
        }
    }
}
