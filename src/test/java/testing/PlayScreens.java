package testing;

import android.os.SystemClock;
import android.view.MotionEvent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import cn.zentetra.av.R;
import cn.zentetra.av.play.AvVideoView;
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

    /** The play screen with its video playing: Robolectric's MediaPlayer is given ten minutes for any source. */
    public static NewPlayActivity openPlaying(int vodId) {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600_000, 0));
        NewPlayActivity activity = open(vodId);
        AvVideoView video = activity.findViewById(R.id.videoView);
        Ui.await(video::isPlaying);
        return activity;
    }

    /** A finger tap on the video at (x, y) from its top left, through the window as a touch arrives. */
    public static void tapVideo(NewPlayActivity activity, float x, float y) {
        int[] at = new int[2];
        activity.findViewById(R.id.videoView).getLocationOnScreen(at);
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0] + x, at[1] + y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, at[0] + x, at[1] + y, 0));
    }

    /** Shows the player's controls (a tap in the middle of the video) and waits for its side actions. */
    public static void showControls(NewPlayActivity activity) {
        AvVideoView video = activity.findViewById(R.id.videoView);
        tapVideo(activity, video.getWidth() / 2f, video.getHeight() / 2f);
        Ui.await(() -> activity.findViewById(R.id.tv_av_more).isShown());
    }
}
