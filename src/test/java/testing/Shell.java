package testing;

import org.robolectric.Robolectric;

import cn.zentetra.vod.MainActivity;
import cn.zentetra.vod.ui.start.StartActivity;
import cn.zentetra.vod.utils.StartupManager;

/** Reaches the main shell as a signed-in user does: launcher first, then the screen it starts. */
public final class Shell {

    private Shell() {
    }

    public static MainActivity mainSignedIn() {
        BackendTest.signIn("demo", "demo123");
        return main();
    }

    /** The main shell for the account signed in now (its resume loads that account's profile). */
    public static MainActivity main() {
        StartupManager.instance = null;
        MainActivity.currentTab = MainActivity.TAB_HOME;
        Robolectric.buildActivity(StartActivity.class).setup();
        return Robolectric.buildActivity(MainActivity.class, Ui.awaitStarted()).setup().get();
    }
}
