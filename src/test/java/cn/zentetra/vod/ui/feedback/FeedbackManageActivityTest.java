/*
 * Covers the user's side of feedback and movie requests against the test backend. The first test
 * submits a feedback through FeedbackActivity and a request through the API. The backend then
 * answers both as the operator, and the test walks Mine → service hub into each list and detail
 * screen to see the answers. The other two tests start from the play screen of movie 101: one
 * files an original-disc request with a chosen number of days and a note, the other a feedback
 * expected to carry the current play source's name.
 */
package cn.zentetra.vod.ui.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import api.VodApi;
import app.session.ServiceLocator;
import cn.zentetra.vod.MainActivity;
import cn.zentetra.vod.R;
import cn.zentetra.vod.bean.WantSeeMyItem;
import cn.zentetra.vod.ui.guestbook.GuestbookDetailActivity;
import cn.zentetra.vod.ui.guestbook.GuestbookManageActivity;
import cn.zentetra.vod.ui.play.NewPlayActivity;
import cn.zentetra.vod.ui.service.ServiceManageActivity;
import testing.BackendTest;
import testing.NewUser;
import testing.PlayScreens;
import testing.Shell;
import testing.Ui;

/** A submitted feedback and a movie request are listed from Mine → service hub, with the operator's answer as 已处理 / 已上架. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackManageActivityTest extends BackendTest {

    @Test
    public void feedbackAndRequestShowTheOperatorsAnswer() {
        // Sets the new account's points directly on the backend; the request list later expects
        // its points view to read 20.
        backend().accounts.byAccount(NewUser.signUp("fb")).points = 20; // credited by the operator
        MainActivity main = Shell.main();
        // Built directly with createIntent for movie 101 instead of by navigation, with the
        // remaining arguments null.
        Intent submit = FeedbackActivity.createIntent(RuntimeEnvironment.getApplication(), 101, "星际远航", null, null, null, null);
        FeedbackActivity f = Robolectric.buildActivity(FeedbackActivity.class, submit).setup().get();
        RecyclerView types = f.findViewById(R.id.rvIssueTypes);
        // Waits until the first issue type row has a height, meaning the list is loaded and laid
        // out before the comment is typed.
        Ui.await(() -> types.getChildCount() > 0 && types.getChildAt(0).getHeight() > 0);
        ((EditText) f.findViewById(R.id.etComment)).setText("播放卡顿 T13");
        Ui.tap(f.findViewById(R.id.tvSubmit));
        // The form finishing itself is the signal that the submit went through.
        Ui.await(f::isFinishing);

        VodApi api = ServiceLocator.INSTANCE.createJsonService(VodApi.class);
        // A new user has only this one feedback, so element 0 of page 1 is the one just sent.
        int feedbackId = api.getMyFeedback(1, 20).blockingFirst().getData().getList().get(0).getId();
        assertTrue(backend().replyAsOperator("feedback", feedbackId, "已修复 T13", true));
        Map<String, Object> request = new HashMap<>();
        request.put("title", "求片 T13");
        request.put("settingId", 2); // 3天内上架, 20 coins
        Map<String, Object> made = api.postWantSee(request).blockingFirst().getData();
        // The request's id comes back as a Number inside a raw map, hence the intValue.
        assertTrue(backend().replyAsOperator("want-see", ((Number) made.get("id")).intValue(), "已上架", true));

        Ui.tap(Shell.mine(main).findViewById(R.id.llServiceManage));
        ServiceManageActivity hub = Shell.next(ServiceManageActivity.class);
        Ui.tap(hub.findViewById(R.id.llFeedbackManage));
        FeedbackManageActivity m = Shell.next(FeedbackManageActivity.class);
        RecyclerView list = m.findViewById(R.id.rvMyFeedback);
        Ui.await(() -> Ui.shows(list, "播放卡顿 T13") && Ui.shows(list, "已处理"));
        // The first row is the only feedback, and its detail button opens FeedbackDetailActivity.
        Ui.tap(list.getChildAt(0).findViewById(R.id.btnDetail));
        View detail = Shell.next(FeedbackDetailActivity.class).getWindow().getDecorView();
        Ui.await(() -> Ui.shows(detail, "已修复 T13"));

        // The hub is still alive beneath the screens opened from it, so its other entry can be
        // tapped directly.
        Ui.tap(hub.findViewById(R.id.llGuestbookManage));
        View requests = Shell.next(GuestbookManageActivity.class).getWindow().getDecorView();
        Ui.await(() -> Ui.shows(requests, "求片 T13") && Ui.shows(requests, "已上架"));
        assertEquals("20", ((TextView) requests.findViewById(R.id.tvPoints)).getText().toString());
        Ui.tapText(requests, "求片 T13");
        GuestbookDetailActivity asked = Shell.next(GuestbookDetailActivity.class);
        Ui.await(() -> Ui.shows(asked.findViewById(R.id.tvAdminReply), "已上架"));
        Ui.tap(asked.findViewById(R.id.ivBack));
        assertTrue(asked.isFinishing());
    }

    @Test
    public void originalDiscRequestFromThePlayScreenTakesTheChosenDaysAndNote() {
        NewUser.signUp("disc");
        Shell.main();
        NewPlayActivity play = PlayScreens.open(101);
        Ui.await(() -> Ui.shows(play.findViewById(R.id.viewPager), "星际远航"));
        Ui.tap(play.findViewById(R.id.request_original_layout));
        Dialog d = ShadowDialog.getLatestDialog();
        TextView expand = d.findViewById(R.id.tv_expand_detail);
        // Expanding the details is expected to switch the toggle's label to the collapse text.
        Ui.tap(expand);
        assertEquals("收起详情", expand.getText().toString());
        Ui.await(() -> Ui.shows(d.findViewById(R.id.tv_selected_days), "天"));
        // Opens the day choices, then picks the first option once rv_time_options has rows.
        Ui.tap(d.findViewById(R.id.layout_selected_days));
        RecyclerView days = d.findViewById(R.id.rv_time_options);
        Ui.await(() -> days.getChildCount() > 0);
        Ui.tap(days.getChildAt(0));
        // The message button reveals the note field, which is filled only once it is shown.
        Ui.tap(d.findViewById(R.id.layout_message_button));
        EditText note = d.findViewById(R.id.et_request_content);
        Ui.await(note::isShown);
        note.setText("原盘 T34");
        Ui.tap(d.findViewById(R.id.btn_submit));
        Ui.await(() -> !d.isShowing());
        WantSeeMyItem made = ServiceLocator.INSTANCE.createJsonService(VodApi.class).getMyWantSee(1, 20).blockingFirst().getData().getList().get(0);
        assertEquals("原盘 T34", made.getContent());
        // The first time option is expected to stand for 7 days.
        assertEquals(7, made.getExpectDays());
    }

    @Test
    public void feedbackFromThePlayScreenNamesThePlaySource() {
        NewUser.signUp("fbplay");
        Shell.main();
        NewPlayActivity play = PlayScreens.open(101);
        // Waits for a current play source, because the feedback is compared against its name.
        Ui.await(() -> play.currentSource() != null);
        Ui.tap(play.findViewById(R.id.feedback_layout));
        FeedbackActivity f = Shell.next(FeedbackActivity.class);
        RecyclerView types = f.findViewById(R.id.rvIssueTypes);
        Ui.await(() -> types.getChildCount() > 0 && types.getChildAt(0).getHeight() > 0);
        ((EditText) f.findViewById(R.id.etComment)).setText("无法播放 T34");
        Ui.tap(f.findViewById(R.id.tvSubmit));
        Ui.await(f::isFinishing);
        // The play source stored on the server must equal the name of the source the play screen
        // had.
        assertEquals(play.currentSource().getName(), ServiceLocator.INSTANCE.createJsonService(VodApi.class)
                .getMyFeedback(1, 20).blockingFirst().getData().getList().get(0).getPlaySource());
    }
}
