package cn.zentetra.vod.ui.score;

import static org.junit.Assert.assertEquals;

import android.view.View;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import api.VodApi;
import app.session.ServiceLocator;
import cn.zentetra.vod.R;
import testing.Await;
import testing.BackendTest;
import testing.NewUser;
import testing.Views;

/** Job 38: watch history lists the saved progress, and deleting removes it on the server. */
@RunWith(RobolectricTestRunner.class)
public class PlayScoreActivityTest extends BackendTest {

    @Test
    public void listsWatchHistoryAndDeletesIt() {
        NewUser.signUp("history");
        VodApi api = ServiceLocator.INSTANCE.createJsonService(VodApi.class);
        Map<String, Object> progress = new HashMap<>();
        progress.put("progressSeconds", 600);
        progress.put("durationSeconds", 6000);
        api.reportMoviePlayProgress(104L, progress).blockingFirst();

        PlayScoreActivity a = Robolectric.buildActivity(PlayScoreActivity.class).setup().get();
        View root = a.getWindow().getDecorView();
        Await.until("history row", () -> Views.showsText(root, "山河故梦"));

        a.findViewById(R.id.tvEdit).performClick();
        a.findViewById(R.id.tvSelect).performClick();
        a.findViewById(R.id.tvSelectCount).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        Await.until("row removed", () -> !Views.showsText(root, "山河故梦"));
        assertEquals(0, api.getPlayProgress(1, 8).blockingFirst().getData().getList().size());
    }
}
