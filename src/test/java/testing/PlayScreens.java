package testing;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import cn.zentetra.vod.bean.VodBean;
import cn.zentetra.vod.ui.play.NewPlayActivity;
import cn.zentetra.vod.ui.play.PlayActivity;

/** Opens the play screen the way every list does (PlayActivity's intent). */
public final class PlayScreens {

    private PlayScreens() {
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
