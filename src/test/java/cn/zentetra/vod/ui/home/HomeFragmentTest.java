/*
 * Drives the home tab of MainActivity as a user would, against the test backend: it finds the
 * resumed child page fragments, waits for their list rows to load, scrolls to a row by its item
 * type, taps texts and buttons there, and checks which screen each tap started. The public static
 * helpers firstPage, categoryPage, row and assertPlays are reused by other tests in the package.
 * Every wait goes through Ui.await and is not a single idle, because the rows of a page arrive
 * from separate requests one after another.
 */
package cn.zentetra.vod.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.drakeet.multitype.MultiTypeAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import api.VodApi;
import app.session.ServiceLocator;

import cn.zentetra.vod.MainActivity;
import cn.zentetra.vod.R;
import cn.zentetra.vod.bean.BannerBean;
import cn.zentetra.vod.bean.CardBean;
import cn.zentetra.vod.bean.ContinueWatchingBean;
import cn.zentetra.vod.bean.RecommendBean2;
import cn.zentetra.vod.bean.VodBean;
import cn.zentetra.vod.ui.play.PlayActivity;
import cn.zentetra.vod.ui.score.PlayScoreActivity;
import cn.zentetra.vod.ui.specialtopic.TopicDetailActivity;
import cn.zentetra.vod.ui.specialtopic.TopicCardItem;
import cn.zentetra.vod.ui.start.StartActivity;
import cn.zentetra.vod.utils.StartupManager;
import testing.BackendTest;
import testing.NewUser;
import testing.Shell;
import testing.Ui;

/** The home tab: the recommendation page and a category page, as a user taps them. */
@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest extends BackendTest {

    /**
     * Takes the fragment held at the TAB_HOME index of the activity's tab array; the cast fails at
     * once if that slot holds another fragment type.
     */
    private static HomeFragment home(MainActivity main) {
        return (HomeFragment) main.tabFragments[MainActivity.TAB_HOME];
    }

    /**
     * Searches the activity's fragment manager and returns the first fragment of the given type
     * that is resumed, so a page the pager keeps alive off screen is passed over. It returns null
     * while no such page is resumed yet, and the callers poll on that null.
     */
    private static <T extends Fragment> T childPage(HomeFragment home, Class<T> type) {
        for (Fragment f : home.requireActivity().getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.isResumed()) {
                return type.cast(f);
            }
        }
        return null;
    }

    /** The recommendation page of the home tab, once its rows are in (its last row, 探索更多, ends the loading). */
    public static HomeFirstChildFragment2 firstPage(MainActivity main) {
        HomeFragment home = home(main);
        // The page is looked up again on each poll because the resumed instance can change while
        // the pager settles; a row holding an ExploreMoreItem is taken as the sign that the page
        // has loaded.
        Ui.await(() -> childPage(home, HomeFirstChildFragment2.class) != null
                && childPage(home, HomeFirstChildFragment2.class).adapter.getItems().stream().anyMatch(ExploreMoreItem.class::isInstance));
        return childPage(home, HomeFirstChildFragment2.class);
    }

    /** The first category page (电影), opened by tapping its tab, once its topic row is in. */
    public static HomeOtherChildFragment categoryPage(MainActivity main) {
        HomeFragment home = home(main);
        // Tabs are filled in only once the categories arrive, so more than one tab means the
        // category tabs are present. The tab layout's first child holds the tab views, and its
        // child 1 is the second tab, the first category after the recommendation page.
        Ui.await(() -> home.tabLayout.getTabCount() > 1);
        Ui.tap(((LinearLayout) home.tabLayout.getChildAt(0)).getChildAt(1));
        Ui.await(() -> childPage(home, HomeOtherChildFragment.class) != null);
        HomeOtherChildFragment page = childPage(home, HomeOtherChildFragment.class);
        // Its rows come one after another (latest, ranks, recommended, then topics).
        Ui.await(() -> page.adapter.getItems().stream().anyMatch(CardBean.class::isInstance));
        Ui.await(() -> page.adapter.getItems().stream().anyMatch(TopicCardItem.class::isInstance));
        return page;
    }

    /** Scrolls the list, as a user swipes, to the first row holding the given kind of item, and returns that row. */
    public static View row(RecyclerView list, Class<?> kind) {
        return row(list, kind::isInstance);
    }

    /** The first row whose item matches, scrolled to and bound. */
    public static View row(RecyclerView list, java.util.function.Predicate<Object> which) {
        // Searches the adapter's item list rather than the views laid out, so a row far below the
        // screen is still found. The list lays the row out only after the scroll request, hence
        // the wait for its view holder. For items [Banner, RecommendBean2, HomeCategory] and kind
        // HomeCategory, the scroll goes to position 2; with no match the AssertionError fails the
        // test.
        java.util.List<?> items = ((MultiTypeAdapter) list.getAdapter()).getItems();
        for (int i = 0; i < items.size(); i++) {
            if (which.test(items.get(i))) {
                int position = i;
                list.scrollToPosition(position);
                Ui.await(() -> list.findViewHolderForAdapterPosition(position) != null);
                return list.findViewHolderForAdapterPosition(position).itemView;
            }
        }
        throw new AssertionError("no such row");
    }

    /**
     * Joins the title of every card child currently laid out in the grid, each followed by a
     * comma, so two snapshots show whether the grid's contents changed; cards not bound at that
     * moment are not counted.
     */
    private static String titles(RecyclerView grid) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < grid.getChildCount(); i++) s.append(((TextView) grid.getChildAt(i).findViewById(R.id.item_tv_card_child_title)).getText()).append(',');
        return s.toString();
    }

    /**
     * The component must be whatever class PlayActivity.playerClass() picks, and the VodBean
     * parcelled under KEY_VOD must carry the expected id.
     */
    public static void assertPlays(Intent intent, int vodId) {
        assertEquals(PlayActivity.playerClass().getName(), intent.getComponent().getClassName());
        assertEquals(vodId, ((VodBean) intent.getParcelableExtra("KEY_VOD")).getVodId());
    }

    /**
     * Checks the five tabs and the third tab's title, then the taps on the first page in turn: a
     * title in the latest card, 换一换 and the 最新上架 header, a category row's own 换一换, the banner's
     * play button and the all-tags dialog.
     */
    @Test
    public void homePageRowsAndHeaderAnswerTheirTaps() {
        // Its own account, with no watch history: a continue-watching update would redraw the list while 换一换 answers.
        NewUser.signUp("home_rows");
        MainActivity main = Shell.main();
        HomeFragment home = home(main);
        Ui.await(() -> home.tabLayout.getTabCount() == 5);
        assertEquals("电视剧", String.valueOf(home.tabLayout.getTabAt(2).getText()));
        HomeFirstChildFragment2 page = firstPage(main);

        Ui.tapText(row(page.recyclerView, RecommendBean2.class), "星际远航");
        assertPlays(Ui.awaitStarted(), 101);

        // The latest card's 换一换 loads the list again; its header opens the latest list.
        RecommendBean2 latest = (RecommendBean2) page.adapter.getItems().stream().filter(RecommendBean2.class::isInstance).findFirst().get();
        List<VodBean> shown = latest.getVodList();
        // row() is called again before each tap to scroll the latest card back into view, since
        // the tap before it may have left the list scrolled elsewhere.
        row(page.recyclerView, RecommendBean2.class);
        Ui.tapText(page.recyclerView, "换一换");
        Ui.await(() -> latest.getVodList() != shown);
        row(page.recyclerView, RecommendBean2.class);
        Ui.tapText(page.recyclerView, "最新上架");
        assertEquals(LatestMoviesActivity.class.getName(), Ui.awaitStarted().getComponent().getClassName());

        // The category rows arrive after the latest card, so the test waits for one before asking
        // row() for it, which would otherwise throw.
        Ui.await(() -> page.adapter.getItems().stream()
                .anyMatch(HomeCategory.class::isInstance));
        View category = row(page.recyclerView, HomeCategory.class);
        assertFalse("only the latest card has 更多/换一换 buttons", category.findViewById(R.id.item_btn_card_change).isShown());
        LinearLayout refresh = category.findViewById(R.id.btn_refresh);
        RecyclerView grid = category.findViewById(R.id.item_rv_card);
        // The titles are taken before the tap. The icon's animation is checked right after the
        // tap, while the new titles are still on their way.
        String before = titles(grid);
        Ui.tap(refresh);
        assertNotNull("换一换 spins its icon", ((ImageView) refresh.getChildAt(0)).getAnimation());
        Ui.await(() -> !titles(grid).equals(before)); // the category's other recommended titles come in
        RecommendCategoryViewBinder.CardViewHolder holder = (RecommendCategoryViewBinder.CardViewHolder) page.recyclerView.getChildViewHolder(category);
        assertTrue("换一换 keeps track of the titles shown, not of every pick", holder.shownIds.size() <= holder.recommendedVideos.size());

        // The banner's play button must start the player. The all-tags icon then opens a dialog,
        // and choosing 电视剧 there must move the pager to index 2, the same tab whose title was
        // checked above.
        Ui.tap(row(page.recyclerView, BannerBean.class).findViewById(R.id.play_button));
        assertEquals(PlayActivity.playerClass().getName(), Ui.awaitStarted().getComponent().getClassName());
        Ui.tap(home.allTabsIcon);
        View tags = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        Ui.await(() -> Ui.find(tags, "电视剧") != null);
        Ui.tapText(tags, "电视剧");
        Ui.await(() -> home.viewPager.getCurrentItem() == 2);
    }

    @Test
    public void continueWatchingOpensTheWatchHistory() {
        // Reporting 600 of 6000 seconds watched for video 104 gives the new account a watch
        // history, so a continue-watching row is served. blockingFirst makes the report finish
        // before the page is opened.
        NewUser.signUp("home_cw");
        Map<String, Object> progress = new HashMap<>();
        progress.put("progressSeconds", 600);
        progress.put("durationSeconds", 6000);
        ServiceLocator.INSTANCE.createJsonService(VodApi.class).reportMoviePlayProgress(104L, progress).blockingFirst();
        HomeFirstChildFragment2 page = firstPage(Shell.main());
        Ui.await(() -> page.adapter.getItems().stream().anyMatch(ContinueWatchingBean.class::isInstance));
        Ui.tap(row(page.recyclerView, ContinueWatchingBean.class).findViewById(R.id.ll_view_all));
        assertEquals(PlayScoreActivity.class.getName(), Ui.awaitStarted().getComponent().getClassName());
    }

    @Test
    public void vipUserSeesTheRenewLabel() {
        // Clearing the startup singleton and setting the current tab make StartActivity run its
        // startup again under the VIP account and MainActivity open on the home tab; MainActivity
        // is built from the intent that StartActivity started.
        StartupManager.instance = null;
        MainActivity.currentTab = MainActivity.TAB_HOME;
        signIn("vipdemo", "vip123");
        Robolectric.buildActivity(StartActivity.class).setup();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, Ui.awaitStarted()).setup().get();
        TextView vip = main.findViewById(R.id.tv_home_vip);
        Ui.await(() -> "续VIP".contentEquals(vip.getText()));
    }

    @Test
    public void categoryPageShowsTopicsAndOpensItsMovies() {
        // The category page must show the 动作大片 topic, and a card title there must start the player
        // for video 102. The topic's check-more link must open TopicDetailActivity, and the
        // header's all link RecommendMoreActivity.
        HomeOtherChildFragment page = categoryPage(Shell.mainSignedIn());
        assertTrue(Ui.shows(row(page.recyclerView, TopicCardItem.class), "动作大片"));

        Ui.tapText(row(page.recyclerView, CardBean.class), "长街追击");
        assertPlays(Ui.awaitStarted(), 102);

        Ui.tap(row(page.recyclerView, TopicCardItem.class).findViewById(R.id.ll_check_more));
        assertEquals(TopicDetailActivity.class.getName(), Ui.awaitStarted().getComponent().getClassName());
        Ui.tap(page.requireActivity().findViewById(R.id.tv_home_all));
        assertEquals(RecommendMoreActivity.class.getName(), Ui.awaitStarted().getComponent().getClassName());
    }
}
