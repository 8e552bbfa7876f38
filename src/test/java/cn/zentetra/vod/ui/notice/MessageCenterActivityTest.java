/*
 * Exercises the message center and in-app push display against the test backend. An announcement
 * posted by the backend must show on the announcement tab and open MessageDetailActivity when
 * tapped. Mark-all-read must bring the server's announcement unread count to 0 without changing
 * tabs. A custom message handed straight to JPushReceiver must show in a popup window whose tap
 * starts BrowserActivity. Last, the announcement's detail page, built from the intent captured
 * earlier, must show the title and finish on back.
 */
package cn.zentetra.vod.ui.notice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import api.VodApi;
import app.session.ServiceLocator;
import cn.jpush.android.api.CustomMessage;
import cn.zentetra.vod.R;
import cn.zentetra.vod.jpush.JPushReceiver;
import cn.zentetra.vod.ui.browser.BrowserActivity;
import testing.Ui;
import testing.BackendTest;
import testing.NewUser;

/** The message center lists an announcement and marks the tab read on the server; a foreground push shows in the app. */
@RunWith(RobolectricTestRunner.class)
public class MessageCenterActivityTest extends BackendTest {

    @Test
    public void announcementTabListsAndMarksRead() {
        NewUser.signUp("inbox");
        backend().announce("公告 T4", "今晚上新");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MessageCenterActivity.class)
                .putExtra(MessageCenterActivity.EXTRA_SELECTED_TAB, MessageCenterActivity.TAB_ANNOUNCEMENT);
        MessageCenterActivity a = Robolectric.buildActivity(MessageCenterActivity.class, intent).setup().get();
        View root = a.getWindow().getDecorView();
        Ui.await(() -> Ui.shows(root, "今晚上新"));
        Ui.tapText(root, "今晚上新");
        // The started intent is kept so the detail page can be built from it at the end, after the
        // push checks.
        Intent opened = Ui.awaitStarted();
        assertEquals(MessageDetailActivity.class.getName(), opened.getComponent().getClassName());

        a.findViewById(R.id.tv_mark_all_read).performClick();
        VodApi api = ServiceLocator.INSTANCE.createJsonService(VodApi.class);
        Ui.await(() -> api.ucUnreadMessageCount("android").blockingFirst().getData().getAnnouncementUnreadValue() == 0);
        assertEquals(MessageCenterActivity.TAB_ANNOUNCEMENT, a.getCurrentTab());

        // A push that arrives while the app is in front shows over the top activity.
        CustomMessage push = new CustomMessage();
        push.messageId = "push-" + System.nanoTime();
        push.title = "新片上线";
        push.message = "今晚上新 T13";
        // The extra is JSON with type 1 and a URL on the test backend; the tap on the popup below
        // is expected to lead to BrowserActivity.
        push.extra = "{\"type\":1,\"url\":\"" + backend().baseUrl() + "\"}";
        new JPushReceiver().onMessage(RuntimeEnvironment.getApplication(), push);
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Ui.await(() -> app.getLatestPopupWindow() != null && Ui.shows(app.getLatestPopupWindow().getContentView(), "今晚上新 T13"));
        // A tap on it opens what the push points at.
        Ui.tap(app.getLatestPopupWindow().getContentView());
        assertEquals(BrowserActivity.class.getName(), Ui.awaitStarted().getComponent().getClassName());

        // The announcement's own page goes back with its arrow.
        MessageDetailActivity detail = Robolectric.buildActivity(MessageDetailActivity.class, opened).setup().get();
        assertTrue(Ui.shows(detail.findViewById(R.id.tv_title), "公告 T4"));
        Ui.tap(detail.findViewById(R.id.ivBack));
        assertTrue(detail.isFinishing());
    }
}
