package testing;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.session.UserSession;

import cn.zentetra.vod.MainActivity;
import cn.zentetra.vod.R;
import cn.zentetra.vod.ui.login.LoginActivity;
import cn.zentetra.vod.ui.start.StartActivity;
import cn.zentetra.vod.utils.StartupManager;

/** Reaches the main shell as a signed-in user does: launcher first, then the screen it starts. */
public final class Shell {

    private Shell() {
    }

    /** The Mine tab, reached by tapping its tab in the main shell. */
    public static MainActivity mine(MainActivity main) {
        Ui.tap(main.getTabView(MainActivity.TAB_MINE));
        Ui.await(() -> main.findViewById(R.id.tv_user_name).isShown());
        return main;
    }

    /** Sets up the next activity of the given class that the app starts (others it starts before, such as a pay page, are passed over). */
    public static <T extends Activity> T next(Class<T> type) {
        return started(type).get();
    }

    /** Taps a view of from and returns the screen it starts, created and resumed. */
    public static <T extends Activity> T tapOpens(Activity from, int id, Class<T> screen) {
        return tapStarts(from, id, screen).get();
    }

    /** As tapOpens, with the controller that moves the screen through its life cycle. */
    public static <T extends Activity> ActivityController<T> tapStarts(Activity from, int id, Class<T> screen) {
        Ui.tap(from.findViewById(id));
        return started(screen);
    }

    private static <T extends Activity> ActivityController<T> started(Class<T> type) {
        Intent intent = Ui.awaitStarted();
        while (intent.getComponent() == null || !type.getName().equals(intent.getComponent().getClassName())) {
            intent = Ui.awaitStarted();
        }
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** A fresh install: the launcher routes to the login screen, returned created and resumed. */
    public static LoginActivity login() {
        StartupManager.instance = null;
        StartupManager.getInstance(RuntimeEnvironment.getApplication()).resetStartupState();
        UserSession.INSTANCE.clearTokens();
        Robolectric.buildActivity(StartActivity.class).setup();
        return next(LoginActivity.class);
    }

    public static MainActivity mainSignedIn() {
        BackendTest.signIn("demo", "demo123");
        return main();
    }

    /** The main shell reached from the launcher as the account whose tokens the app keeps (a test's own new account). */
    public static MainActivity main() {
        StartupManager.instance = null;
        MainActivity.currentTab = MainActivity.TAB_HOME;
        Robolectric.buildActivity(StartActivity.class).setup();
        return Robolectric.buildActivity(MainActivity.class, Ui.awaitStarted()).setup().get();
    }
}
