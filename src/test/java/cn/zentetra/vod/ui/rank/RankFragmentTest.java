/*
 * Exercises two ranking screens against the test backend. The first test opens the third nav item
 * and waits for the ranking fragment's board tabs, a title and a play-count label. It then finds
 * the pager page on screen and checks that its list still lays out more than one row after the
 * first cover loads. The second test opens the rank list from the home page's top-ten row and
 * picks an entry in the sort popup, which must change the sort label.
 */
package cn.zentetra.vod.ui.rank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.zentetra.vod.MainActivity;
import cn.zentetra.vod.R;
import cn.zentetra.vod.bean.Top10RankList;
import cn.zentetra.vod.ui.home.HomeFirstChildFragment2;
import cn.zentetra.vod.ui.home.HomeFragmentTest;
import testing.BackendTest;
import testing.Shell;
import testing.Ui;

import static org.robolectric.Shadows.shadowOf;

/** Ranks: the ranking tab's boards, and the overall rank list opened from home with its sort. */
@RunWith(RobolectricTestRunner.class)
public class RankFragmentTest extends BackendTest {

    @Test
    public void rankingTabShowsTheBoardsRankedMovies() {
        MainActivity main = Shell.mainSignedIn();
        LinearLayout items = main.findViewById(R.id.bottom_nav_items);
        // The tap goes to index 2 of the nav items, but the fragment is read from the slot named
        // TAB_RANKING.
        Ui.tap(items.getChildAt(2));
        RankFragment rank = (RankFragment) main.tabFragments[MainActivity.TAB_RANKING];
        Ui.await(() -> rank.boardTabs.getTabCount() > 0 && Ui.shows(rank.boardPager, "山河故梦") && Ui.shows(rank.boardPager, "次播放"));
        assertEquals("热播榜", String.valueOf(rank.boardTabs.getTabAt(0).getText()));
        // Fails if the play-count suffix appears twice in a row in any shown text.
        assertFalse(Ui.shows(rank.boardPager, "次播放次播放"));
        assertTrue(rank.boardPager.isShown() && rank.boardPager.getHeight() > 0);
        // Once the covers are in, the rows below the first are still laid out.
        View shown = null;
        // The page on screen is the child whose left edge equals the pager's scroll offset. If
        // none matches, shown stays null and the next line throws.
        for (int i = 0; i < rank.boardPager.getChildCount(); i++) {
            if (rank.boardPager.getChildAt(i).getLeft() == rank.boardPager.getScrollX()) shown = rank.boardPager.getChildAt(i);
        }
        RecyclerView rows = shown.findViewById(R.id.rv_rank_board);
        Ui.await(() -> rows.getChildCount() > 0 && ((ImageView) rows.getChildAt(0).findViewById(R.id.iv_cover)).getDrawable() != null);
        // Forces a new layout pass after the first cover has loaded; the list must then lay out
        // more than one child.
        rows.requestLayout();
        Ui.await(() -> rows.getChildCount() > 1);
    }

    @Test
    public void rankListFromHomeChangesItsSort() {
        HomeFirstChildFragment2 page = HomeFragmentTest.firstPage(Shell.mainSignedIn());
        Ui.await(() -> page.adapter.getItems().stream().anyMatch(Top10RankList.class::isInstance));
        Ui.tap(HomeFragmentTest.row(page.recyclerView, Top10RankList.class).findViewById(R.id.ll_view_all));
        // The tap only records a start intent, so the activity is built from it by hand.
        RankListActivity list = Robolectric.buildActivity(RankListActivity.class, Ui.awaitStarted()).setup().get();
        Ui.await(() -> Ui.shows(list.findViewById(R.id.rank_view_pager), "山河故梦"));

        TextView sort = list.findViewById(R.id.tv_sort_filter);
        Ui.tap(sort);
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The popup's content must be measured before text inside it can be tapped.
        Ui.await(() -> menu.getContentView().getHeight() > 0);
        Ui.tapText(menu.getContentView(), "总榜");
        // Checked without waiting, so picking 总榜 must update the label within the tap.
        assertEquals("总排序", sort.getText().toString());
    }
}
