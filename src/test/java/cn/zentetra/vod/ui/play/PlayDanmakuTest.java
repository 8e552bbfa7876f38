package cn.zentetra.vod.ui.play;

import static org.junit.Assert.assertEquals;
import static testing.PlayScreens.openPlaying;
import testing.Ui;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import api.DanmakuApi;
import app.session.ServiceLocator;
import app.session.UserSession;
import cn.zentetra.av.R;
import cn.zentetra.av.play.DanmakuDetailDialog;
import cn.zentetra.vod.bean.DanmuSendJsonBody;
import cn.zentetra.vod.bean.UgcDanmakuDto;
import testing.BackendTest;
import testing.NewUser;
import testing.PlayScreens;
import testing.Shell;

@RunWith(RobolectricTestRunner.class)
public class PlayDanmakuTest extends BackendTest {

    @Test
    public void sentDanmakuIsHeldByTheBackend() {
        NewUser.signUp("dm_send");
        NewPlayActivity activity = openPlaying(106);
        PlayScreens.showControls(activity);
        Ui.tap(activity.findViewById(R.id.tv_av_danmaku_send));
        Ui.await(() -> activity.getSupportFragmentManager().findFragmentByTag("danmaku_input") != null);
        DialogFragment input = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("danmaku_input");
        ((EditText) input.requireView().findViewById(R.id.et_danmaku)).setText("小龙冲呀");
        Ui.tap(input.requireView().findViewById(R.id.btn_send_danmaku));
        Ui.await(() -> held(106, "小龙冲呀"));
    }

    @Test
    public void ownDanmakuIsWithdrawn() {
        NewUser.signUp("dm_own");
        sendTop(102, "我发的弹幕");
        Shell.main();
        Ui.await(() -> UserSession.INSTANCE.getUserInfo() != null);
        Dialog detail = tapTopDanmaku(openPlaying(102));
        assertEquals("删除", ((TextView) detail.findViewById(R.id.tv_delete_or_report)).getText().toString());
        Ui.tap(detail.findViewById(R.id.layout_delete_or_report));
        Ui.await(() -> !held(102, "我发的弹幕"));
    }

    @Test
    public void anothersDanmakuIsReported() {
        NewUser.signUp("dm_other");
        sendTop(101, "别人的弹幕");
        NewUser.signUp("dm_reporter");
        Dialog detail = tapTopDanmaku(openPlaying(101));
        Ui.tap(detail.findViewById(R.id.layout_delete_or_report));
        View spam = detail.findViewById(R.id.layout_reason_political);
        Ui.await(() -> spam.isShown() && Ui.shows(spam, "垃圾广告"));
        Ui.tap(spam);
        Ui.tap(detail.findViewById(R.id.layout_submit_report));
        Ui.await(() -> !held(101, "别人的弹幕"));
    }

    /** A danmaku fixed at the top from the movie's start, sent by the signed-in account. */
    private static void sendTop(int vodId, String text) {
        ServiceLocator.INSTANCE.createJsonService(DanmakuApi.class)
                .sendDanmaku(new DanmuSendJsonBody(vodId, 0, text, "top", "#FFFFFF")).blockingFirst();
    }

    /** Taps the danmaku in the middle of the top row once it has loaded; returns its detail dialog. */
    private static Dialog tapTopDanmaku(NewPlayActivity activity) {
        Ui.await(() -> activity.videoView.getCurrentPosition() > 500);
        PlayScreens.tapVideo(activity, activity.videoView.getWidth() / 2f, 8);
        Ui.await(() -> ShadowDialog.getLatestDialog() instanceof DanmakuDetailDialog);
        return ShadowDialog.getLatestDialog();
    }

    private static boolean held(int vodId, String text) {
        for (UgcDanmakuDto d : ServiceLocator.INSTANCE.createJsonService(DanmakuApi.class)
                .getDanmakuList(vodId, 1000).blockingFirst().getData().getList()) {
            if (text.equals(d.getContent())) return true;
        }
        return false;
    }
}
