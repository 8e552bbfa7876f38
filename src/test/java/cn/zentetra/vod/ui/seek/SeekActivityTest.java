/*
 * Covers search reached by tapping the home fragment's search text. Two package-level helpers,
 * also used by the conversation test, build the search activity from the started intent and submit
 * a keyword. The tests check that a partial title finds and plays movie 107, that a rank category
 * tab fills the rank list, and that a search with no hits offers a request whose submission shows
 * up in the user's want-see list.
 */
package cn.zentetra.vod.ui.seek;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import api.VodApi;
import app.session.ServiceLocator;
import app.ui.RequestMovieDialog;
import cn.zentetra.vod.MainActivity;
import cn.zentetra.vod.R;
import cn.zentetra.vod.bean.WantSeeMyItem;
import cn.zentetra.vod.ui.home.HomeFragment;
import cn.zentetra.vod.ui.home.HomeFragmentTest;
import testing.BackendTest;
import testing.NewUser;
import testing.Shell;
import testing.Ui;

/** Search from the home search bar: a result opens the player; a miss leads to a movie request. */
@RunWith(RobolectricTestRunner.class)
public class SeekActivityTest extends BackendTest {

    /**
     * The tap only records the start, so the activity is built from that intent and returned after
     * setup.
     */
    static SeekActivity openFromHome(MainActivity main) {
        Ui.tap(((HomeFragment) main.tabFragments[MainActivity.TAB_HOME]).seekText);
        return Robolectric.buildActivity(SeekActivity.class, Ui.awaitStarted()).setup().get();
    }

    /**
     * Types the keyword and taps the search button. Results load asynchronously, so callers wait
     * on them.
     */
    static void search(SeekActivity seek, String keyword) {
        seek.et_seek_seek.setText(keyword);
        Ui.tap(seek.tv_seek_seek);
    }

    @Test
    public void partOfATitleFindsTheMovieAndOpensThePlayer() {
        SeekActivity seek = openFromHome(Shell.mainSignedIn());
        search(seek, "樱花");
        Ui.await(() -> Ui.find(seek.vp_search_results, "樱花物语") != null);
        Ui.tapText(seek.vp_search_results, "樱花物语");
        HomeFragmentTest.assertPlays(Ui.awaitStarted(), 107);
    }

    @Test
    public void rankTabShowsItsCategorysRank() {
        SeekActivity seek = openFromHome(Shell.mainSignedIn());
        View tabs = seek.findViewById(R.id.ll_rank_category_tags);
        Ui.await(() -> Ui.find(tabs, "电视剧榜") != null);
        Ui.tapText(tabs, "电视剧榜");
        Ui.await(() -> Ui.shows(seek.findViewById(R.id.rv_seek_rank), "代码之城"));
    }

    @Test
    public void missedSearchRequestsTheMovie() {
        MainActivity main = Shell.mainSignedIn();
        // The account signed up here is the one whose want-see list is read at the end.
        NewUser.signUp("seek");
        SeekActivity seek = openFromHome(main);
        search(seek, "无名之片");
        Ui.await(() -> Ui.shows(seek.layout_empty_result, "求片留言"));
        // The request entry is a span inside the empty-result text, so it is tapped as a span
        // rather than as a view.
        Ui.tapSpan(seek.findViewById(R.id.tv_empty_search_text), "求片留言");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof RequestMovieDialog);
        // Submitting waits until the days selector shows a value.
        Ui.await(() -> Ui.shows(dialog.findViewById(R.id.tv_selected_days), "天"));
        Ui.tap(dialog.findViewById(R.id.btn_submit));
        Ui.await(() -> !dialog.isShowing());
        boolean held = false;
        // Reads up to 50 entries of page 1. held is OR-ed per item, so it turns true if any title
        // matches and never goes back to false.
        for (WantSeeMyItem item : ServiceLocator.INSTANCE.createJsonService(VodApi.class)
                .getMyWantSee(1, 50).blockingFirst().getData().getList()) {
            held |= "无名之片".equals(item.getTitle());
        }
        assertTrue(held);
    }
}
