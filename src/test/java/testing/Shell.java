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
        StartupManager.instance = null;
        MainActivity.currentTab = MainActivity.TAB_HOME;
        BackendTest.signIn("demo", "demo123");
        Robolectric.buildActivity(StartActivity.class).setup();
        return Robolectric.buildActivity(MainActivity.class, Ui.awaitStarted()).setup().get();
    }
}
