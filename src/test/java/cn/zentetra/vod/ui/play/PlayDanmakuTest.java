/*
 * Robolectric tests that drive the play screen's danmaku features against the test backend:
 * sending with a picked colour, size and position, resizing through the settings dialog, liking,
 * withdrawing and reporting. Each test signs up an account, posts a top danmaku through DanmakuApi
 * with sendTop, and opens the play screen on that movie. It then either reads what the DanmakuView
 * drew onto a recording canvas, or asks the backend's danmaku list through find and held. Ui.await
 * polls until the screen or the backend catches up, because uploads, loads and drawing all arrive
 * after the tap that starts them.
 */
package cn.zentetra.vod.ui.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.PlayScreens.openPlaying;
import testing.Ui;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;

import api.DanmakuApi;
import api.VodApi;
import app.session.ServiceLocator;
import app.session.UserSession;
import cn.zentetra.av.R;
import cn.zentetra.av.play.DanmakuDetailDialog;
import cn.zentetra.av.play.DanmakuSettingsDialog;
import cn.zentetra.vod.bean.DanmuSendJsonBody;
import cn.zentetra.vod.bean.UgcDanmakuDto;
import master.flame.danmaku.ui.widget.DanmakuView;
import testing.BackendTest;
import testing.NewUser;
import testing.PlayScreens;
import testing.Shell;

@RunWith(RobolectricTestRunner.class)
public class PlayDanmakuTest extends BackendTest {

    @Test
    public void memberSendsADanmakuInThePickedColourSizeAndPosition() {
        NewUser.signUp("dm_send");
        Map<String, Object> order = new HashMap<>();
        order.put("packageId", 1);
        // Marking the package 1 order paid on the backend is what makes the new account VIP;
        // Shell.main and the await on isVip wait until the session sees it, because the test
        // relies on the account being VIP before it sends anything.
        backend().markOrderPaid(ServiceLocator.INSTANCE.createJsonService(VodApi.class).createPayOrder(order).blockingFirst().getData().getOrderNo());
        Shell.main();
        Ui.await(UserSession::isVip);
        // This danmaku is sent at the default size, so the size it is drawn at, kept as medium, is
        // the yardstick for the small size picked later.
        sendTop(106, "中号字");
        NewPlayActivity activity = openPlaying(106);
        DanmakuView layer = danmakuLayer(activity.videoView);
        Ui.await(() -> drawnTextSize(layer, "中号字") > 0);
        float medium = drawnTextSize(layer, "中号字");
        PlayScreens.showControls(activity);
        Ui.tap(activity.findViewById(R.id.tv_av_danmaku_send));
        Ui.await(() -> activity.getSupportFragmentManager().findFragmentByTag("danmaku_input") != null);
        // The input sheet is a DialogFragment found by its tag once the send tap has added it;
        // requireView gives its content for the taps below.
        View input = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("danmaku_input")).requireView();
        ((EditText) input.findViewById(R.id.et_danmaku)).setText("小龙冲呀");
        Ui.tap(input.findViewById(R.id.color_red));
        Ui.tap(input.findViewById(R.id.size_small));
        Ui.tapText(input, "置顶");
        Ui.tap(input.findViewById(R.id.btn_send_danmaku));
        // Two separate waits are needed: the backend list confirms the upload with its type and
        // colour, while the layer only draws the text once the player has loaded it.
        Ui.await(() -> find(106, "小龙冲呀") != null);
        Ui.await(() -> drawnTextSize(layer, "小龙冲呀") > 0);
        // The check compares sizes against medium rather than a fixed number, so it holds whatever
        // pixel size the layer uses for the medium size.
        assertTrue("the picked 小 is drawn smaller", drawnTextSize(layer, "小龙冲呀") < medium);
        assertEquals("top", find(106, "小龙冲呀").getDanmakuType());
        assertEquals("red", find(106, "小龙冲呀").getColor());
    }

    @Test
    public void pickedSizeScalesTheShownDanmaku() {
        NewUser.signUp("dm_size");
        sendTop(105, "大字");
        NewPlayActivity activity = openPlaying(105);
        DanmakuView layer = danmakuLayer(activity.videoView);
        Ui.await(() -> drawnTextSize(layer, "大字") > 0);
        float medium = drawnTextSize(layer, "大字");
        PlayScreens.showControls(activity);
        Ui.tap(activity.findViewById(R.id.tv_av_danmaku_settings));
        Ui.await(() -> ShadowDialog.getLatestDialog() instanceof DanmakuSettingsDialog);
        assertEquals("弹幕速度", labelOf(ShadowDialog.getLatestDialog().findViewById(R.id.seekbar_danmaku_speed)));
        assertEquals("不透明度", labelOf(ShadowDialog.getLatestDialog().findViewById(R.id.seekbar_opacity)));
        Ui.tap(ShadowDialog.getLatestDialog().findViewById(R.id.tv_size_large));
        // No wait is needed after the tap, because drawnTextSize draws the layer again on each
        // call. The ratio must be 26/22, about 1.18, within 0.01; for example, a medium size of 22
        // would have to become 26.
        assertEquals(26f / 22f, drawnTextSize(layer, "大字") / medium, 0.01f);
    }

    /** The shown text just before a view in its parent. */
    private static String labelOf(View view) {
        ViewGroup parent = (ViewGroup) view.getParent();
        // The label is the sibling just before the view, so the view must have a TextView in front
        // of it in the same parent. A hidden label yields "", so the assertion fails instead of
        // matching text the user cannot see.
        TextView label = (TextView) parent.getChildAt(parent.indexOfChild(view) - 1);
        return label.isShown() ? label.getText().toString() : "";
    }

    @Test
    public void likeUnlikeLikeLeavesOneLike() {
        NewUser.signUp("dm_liked");
        sendTop(104, "赞一下");
        // Signing up again switches the signed-in account, so the likes come from someone other
        // than the sender.
        NewUser.signUp("dm_liker");
        Dialog detail = tapTopDanmaku(openPlaying(104));
        View like = detail.findViewById(R.id.layout_like);
        // Each tap toggles the like, and each wait checks the backend count after that tap: 1,
        // then 0, then 1. The dialog must end on the 已点赞 label.
        for (int likes : new int[]{1, 0, 1}) {
            Ui.tap(like);
            Ui.await(() -> find(104, "赞一下").getLikeCount() == likes);
        }
        assertEquals("已点赞", ((TextView) detail.findViewById(R.id.tv_like)).getText().toString());
    }

    @Test
    public void likedDanmakuReloadsAsLiked() {
        NewUser.signUp("dm_reliked");
        // The like is made through the API before the screen opens, so the dialog can only show
        // 已点赞 by taking the liked state from the loaded data.
        ServiceLocator.INSTANCE.createJsonService(DanmakuApi.class).likeDanmaku(sendTop(107, "赞过的")).blockingFirst();
        Dialog detail = tapTopDanmaku(openPlaying(107));
        assertEquals("已点赞", ((TextView) detail.findViewById(R.id.tv_like)).getText().toString());
    }

    @Test
    public void ownDanmakuIsWithdrawn() {
        NewUser.signUp("dm_own");
        sendTop(102, "我发的弹幕");
        Shell.main();
        // The session's user info must have loaded before the dialog opens, since the test expects
        // the dialog to offer 删除 to the account that sent the danmaku.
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
        // The reason row is matched by its shown text 垃圾广告, and it is tapped only once it is
        // visible after the report form opens.
        Ui.await(() -> spam.isShown() && Ui.shows(spam, "垃圾广告"));
        Ui.tap(spam);
        Ui.tap(detail.findViewById(R.id.layout_submit_report));
        Ui.await(() -> !held(101, "别人的弹幕"));
    }

    /** A danmaku fixed at the top from the movie's start, sent by the signed-in account; returns its id. */
    private static long sendTop(int vodId, String text) {
        // The danmaku starts at 0 ms, is fixed at the top and is white; the returned id lets
        // callers like it directly through the API.
        return ServiceLocator.INSTANCE.createJsonService(DanmakuApi.class)
                .sendDanmaku(new DanmuSendJsonBody(vodId, 0, text, "top", "#FFFFFF")).blockingFirst().getData().getId();
    }

    /** Taps the danmaku in the middle of the top row once it has loaded; returns its detail dialog. */
    private static Dialog tapTopDanmaku(NewPlayActivity activity) {
        // Playback must pass 500 ms so that the danmaku placed at the start has been laid out. The
        // tap lands at half the video's width and 8 px down, inside the top row.
        Ui.await(() -> activity.videoView.getCurrentPosition() > 500);
        PlayScreens.tapVideo(activity, activity.videoView.getWidth() / 2f, 8);
        Ui.await(() -> ShadowDialog.getLatestDialog() instanceof DanmakuDetailDialog);
        return ShadowDialog.getLatestDialog();
    }

    private static DanmakuView danmakuLayer(View view) {
        // This is a depth-first search through the view tree that returns the first DanmakuView
        // found, or null when the tree has none.
        if (view instanceof DanmakuView) return (DanmakuView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            DanmakuView found = danmakuLayer(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** Draws the danmaku layer as the screen does and returns the text size the text was drawn at (0 if not drawn). */
    private static float drawnTextSize(DanmakuView layer, String text) {
        // A fresh bitmap the size of the layer backs the canvas, and the Robolectric shadow
        // records each text draw. The first event whose text matches gives the paint's size; 0
        // means it was not drawn, which the waits read as "not yet".
        Canvas canvas = new Canvas(Bitmap.createBitmap(layer.getWidth(), layer.getHeight(), Bitmap.Config.ARGB_8888));
        layer.draw(canvas);
        ShadowCanvas drawn = shadowOf(canvas);
        for (int i = 0; i < drawn.getTextHistoryCount(); i++) {
            if (text.equals(drawn.getDrawnTextEvent(i).text)) return drawn.getDrawnTextEvent(i).paint.getTextSize();
        }
        return 0;
    }

    private static boolean held(int vodId, String text) {
        return find(vodId, text) != null;
    }

    private static UgcDanmakuDto find(int vodId, String text) {
        for (UgcDanmakuDto d : ServiceLocator.INSTANCE.createJsonService(DanmakuApi.class)
                .getDanmakuList(vodId, 1000).blockingFirst().getData().getList()) {
            if (text.equals(d.getContent())) return d;
        }
        return null;
    }
}
