package cn.zentetra.vod.ui.notice;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import api.VodApi;
import app.session.ServiceLocator;
import cn.zentetra.vod.R;
import testing.Ui;
import testing.BackendTest;
import testing.NewUser;

/** Job 36: the message center lists an announcement and marks the tab read on the server. */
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

        a.findViewById(R.id.tv_mark_all_read).performClick();
        VodApi api = ServiceLocator.INSTANCE.createJsonService(VodApi.class);
        Ui.await(() -> api.ucUnreadMessageCount("android").blockingFirst().getData().getAnnouncementUnreadValue() == 0);
        assertEquals(MessageCenterActivity.TAB_ANNOUNCEMENT, a.getCurrentTab());
    }
}
