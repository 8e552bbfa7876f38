package testing;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.session.UserSession;

import cn.zentetra.vod.MainActivity;
import cn.zentetra.vod.ui.login.LoginActivity;
import cn.zentetra.vod.ui.start.StartActivity;
import cn.zentetra.vod.utils.StartupManager;

/** Reaches the account screens as a user does: the launcher, then the views a user taps. */
public final class Screens {

    private Screens() {
    }

    /** A fresh install: the launcher routes to the login screen, returned created and resumed. */
    public static LoginActivity login() {
        StartupManager.instance = null;
        StartupManager.getInstance(RuntimeEnvironment.getApplication()).resetStartupState();
        UserSession.INSTANCE.clearTokens();
        Robolectric.buildActivity(StartActivity.class).setup();
        return open(Ui.awaitStarted(), LoginActivity.class).get();
    }

    /** The main shell's Mine tab for the account whose tokens the app keeps: launcher, then the tab tapped. */
    public static MainActivity mine() {
        StartupManager.instance = null;
        MainActivity.currentTab = MainActivity.TAB_HOME;
        Robolectric.buildActivity(StartActivity.class).setup();
        MainActivity main = open(Ui.awaitStarted(), MainActivity.class).get();
        ViewGroup items = main.findViewById(cn.zentetra.vod.R.id.bottom_nav_items);
        for (int i = 0; i < items.getChildCount(); i++) {
            if ("mine".equals(items.getChildAt(i).getTag(cn.zentetra.vod.R.id.bottom_nav_items))) tap(items.getChildAt(i));
        }
        assertEquals(MainActivity.TAB_MINE, MainActivity.currentTab);
        return main;
    }

    /** Taps a view once a user can see it (shown and laid out at non-zero size). */
    public static void tap(View v) {
        try {
            Ui.await(() -> v.isShown() && v.getWidth() > 0 && v.getHeight() > 0);
        } catch (AssertionError e) {
            throw new AssertionError(v + " is not shown");
        }
        v.performClick();
    }

    /** Taps a view of from and returns the screen it starts, created and resumed. */
    public static <T extends Activity> T tapOpens(Activity from, int id, Class<T> screen) {
        return tapStarts(from, id, screen).get();
    }

    /** As tapOpens, with the controller that moves the screen through its life cycle. */
    public static <T extends Activity> ActivityController<T> tapStarts(Activity from, int id, Class<T> screen) {
        tap(from.findViewById(id));
        return open(Ui.awaitStarted(), screen);
    }

    /** The next screen of the app started, past system requests (such as the permission dialog). */
    public static Intent nextScreen() {
        Intent next = Ui.awaitStarted();
        return next.getComponent() == null ? nextScreen() : next;
    }

    private static <T extends Activity> ActivityController<T> open(Intent intent, Class<T> screen) {
        if (intent.getComponent() == null) return open(nextScreen(), screen);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup();
    }
}
