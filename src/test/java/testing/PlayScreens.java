package testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import cn.zentetra.vod.bean.VodBean;
import cn.zentetra.vod.ui.play.NewPlayActivity;
import cn.zentetra.vod.ui.play.PlayActivity;

/** Opens the play screen the way every list does (PlayActivity's intent) and waits on the app's own work. */
public final class PlayScreens {

    private PlayScreens() {
    }

    /** Runs the main looper until the condition holds, for up to 5 s of the app's background work. */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The player screen for a movie id, created, started and resumed. */
    public static NewPlayActivity open(int vodId) {
        VodBean bean = new VodBean();
        bean.setVodId(vodId);
        ActivityController<? extends NewPlayActivity> c = Robolectric.buildActivity(
                PlayActivity.playerClass(), PlayActivity.playIntent(RuntimeEnvironment.getApplication(), bean));
        return c.setup().get();
    }
}
