package cn.zentetra.vod.ui.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.PlayScreens.open;
import testing.Ui;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import api.DanmakuApi;
import app.session.ServiceLocator;
import app.session.UserSession;
import cn.zentetra.av.R;
import cn.zentetra.av.play.AvVideoView;
import cn.zentetra.av.play.DanmakuDetailDialog;
import cn.zentetra.vod.bean.DanmuSendJsonBody;
import cn.zentetra.vod.bean.UgcDanmakuDto;
import testing.BackendTest;
import testing.NewUser;
import testing.Shell;

@RunWith(RobolectricTestRunner.class)
public class PlayDanmakuTest extends BackendTest {

    @Test
    public void sentDanmakuIsHeldByTheBackend() {
        signIn("demo", "demo123");
        NewPlayActivity activity = open(106);
        activity.findViewById(R.id.tv_av_danmaku_send).performClick();
        Ui.await(() -> activity.getSupportFragmentManager().findFragmentByTag("danmaku_input") != null);
        DialogFragment input = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("danmaku_input");
        ((EditText) input.requireView().findViewById(R.id.et_danmaku)).setText("小龙冲呀");
        input.requireView().findViewById(R.id.btn_send_danmaku).performClick();
        Ui.await(() -> held(106, "小龙冲呀"));
        assertTrue(held(106, "小龙冲呀"));
    }

    @Test
    public void ownDanmakuIsWithdrawn() {
        NewUser.signUp("dm_own");
        sendTop(102, "我发的弹幕");
        Shell.main();
        Ui.await(() -> UserSession.INSTANCE.getUserInfo() != null);
        Dialog detail = tapTopDanmaku(open(102));
        assertEquals("删除", ((TextView) detail.findViewById(R.id.tv_delete_or_report)).getText().toString());
        tap(detail.findViewById(R.id.layout_delete_or_report));
        Ui.await(() -> !held(102, "我发的弹幕"));
    }

    @Test
    public void anothersDanmakuIsReported() {
        NewUser.signUp("dm_other");
        sendTop(101, "别人的弹幕");
        NewUser.signUp("dm_reporter");
        Dialog detail = tapTopDanmaku(open(101));
        tap(detail.findViewById(R.id.layout_delete_or_report));
        View spam = detail.findViewById(R.id.layout_reason_political);
        Ui.await(() -> spam.isShown() && Ui.shows(spam, "垃圾广告"));
        tap(spam);
        tap(detail.findViewById(R.id.layout_submit_report));
        Ui.await(() -> !held(101, "别人的弹幕"));
    }

    /** A fixed danmaku at the top of the movie's first seconds, sent by the signed-in account; the video plays. */
    private static void sendTop(int vodId, String text) {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600_000, 0));
        ServiceLocator.INSTANCE.createJsonService(DanmakuApi.class)
                .sendDanmaku(new DanmuSendJsonBody(vodId, 0, text, "top", "#FFFFFF")).blockingFirst();
    }

    /** Lets the video play, taps the danmaku in the middle of the top row and returns its detail dialog. */
    private static Dialog tapTopDanmaku(NewPlayActivity activity) {
        AvVideoView video = activity.findViewById(R.id.videoView);
        Ui.await(() -> video.isPlaying() && video.getCurrentPosition() > 500);
        int[] at = new int[2];
        video.getLocationOnScreen(at);
        float x = at[0] + video.getWidth() / 2f, y = at[1] + 8;
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(ShadowDialog.getLatestDialog() instanceof DanmakuDetailDialog);
        return ShadowDialog.getLatestDialog();
    }

    private static void tap(View v) {
        assertTrue(v.isShown() && v.getWidth() > 0 && v.getHeight() > 0);
        v.performClick();
    }

    private static boolean held(int vodId, String text) {
        for (UgcDanmakuDto d : ServiceLocator.INSTANCE.createJsonService(DanmakuApi.class)
                .getDanmakuList(vodId, 1000).blockingFirst().getData().getList()) {
            if (text.equals(d.getContent())) return true;
        }
        return false;
    }
}
