package cn.zentetra.vod.ui.guestbook;

import static org.junit.Assert.assertTrue;

import android.view.View;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import api.VodApi;
import app.session.ServiceLocator;
import testing.Await;
import testing.BackendTest;
import testing.Views;

/** Job 34: the user's movie requests (want-see) and the operator's answer. */
@RunWith(RobolectricTestRunner.class)
public class GuestbookManageActivityTest extends BackendTest {

    @Test
    public void listsMyRequestsWithOperatorReply() {
        signIn("demo", "demo123");
        Map<String, Object> body = new HashMap<>();
        body.put("title", "求片 T4");
        body.put("content", "想看");
        body.put("settingId", 1);
        Map<String, Object> made = ServiceLocator.INSTANCE.createJsonService(VodApi.class)
                .postWantSee(body).blockingFirst().getData();
        int id = ((Number) made.get("id")).intValue();

        ActivityController<GuestbookManageActivity> c = Robolectric.buildActivity(GuestbookManageActivity.class).setup();
        View root = c.get().getWindow().getDecorView();
        Await.until("my request", () -> Views.showsText(root, "求片 T4"));

        assertTrue(backend().replyAsOperator("want-see", id, "已上架", true));
        c.pause().resume();
        Await.until("operator reply", () -> Views.showsText(root, "官方回复：已上架"));
    }
}
