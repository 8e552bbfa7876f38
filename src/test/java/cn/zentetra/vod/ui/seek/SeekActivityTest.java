package cn.zentetra.vod.ui.seek;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import api.VodApi;
import app.session.ServiceLocator;
import app.ui.RequestMovieDialog;
import cn.zentetra.vod.MainActivity;
import cn.zentetra.vod.R;
import cn.zentetra.vod.bean.WantSeeMyItem;
import cn.zentetra.vod.ui.home.HomeFragment;
import testing.BackendTest;
import testing.Shell;
import testing.Ui;

/** Search from the home search bar: hot words, results, and a movie request when nothing is found. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h4000dp")
public class SeekActivityTest extends BackendTest {

    private static SeekActivity openFromHome() {
        MainActivity main = Shell.mainSignedIn();
        ((HomeFragment) main.tabFragments[MainActivity.TAB_HOME]).seekText.performClick();
        return Robolectric.buildActivity(SeekActivity.class, Ui.awaitStarted()).setup().get();
    }

    private static void search(SeekActivity seek, String keyword) {
        seek.et_seek_seek.setText(keyword);
        seek.tv_seek_seek.performClick();
    }

    @Test
    public void missedSearchRequestsTheMovie() {
        SeekActivity seek = openFromHome();
        search(seek, "无名之片");
        Ui.await(() -> seek.layout_empty_result.getVisibility() == View.VISIBLE);
        seek.openMissRequest();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof RequestMovieDialog);
        Ui.await(() -> Ui.shows(dialog.getWindow().getDecorView(), "天"));
        dialog.findViewById(R.id.btn_submit).performClick();
        Ui.await(() -> !dialog.isShowing());
        boolean held = false;
        for (WantSeeMyItem item : ServiceLocator.INSTANCE.createJsonService(VodApi.class)
                .getMyWantSee(1, 50).blockingFirst().getData().getList()) {
            held |= "无名之片".equals(item.getTitle());
        }
        assertTrue(held);
    }
}
