/*
 * Opens the "more" lists reachable from the recommendation page and checks them against titles the
 * test backend serves. Each test reuses HomeFragmentTest's helpers to reach the loaded page and
 * scroll to a row. The activity started by the tap is only recorded, so the test builds it from
 * that intent and waits for its pager to show a known title.
 */
package cn.zentetra.vod.ui.home;

import static org.junit.Assert.assertFalse;

import android.view.View;

import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.zentetra.vod.R;
import cn.zentetra.vod.bean.RecommendBean2;
import testing.BackendTest;
import testing.Shell;
import testing.Ui;

/** "More" lists: latest arrivals from the home latest card, a category's list filtered by year. */
@RunWith(RobolectricTestRunner.class)
public class LatestMoviesActivityTest extends BackendTest {

    @Test
    public void latestCardMoreListsNewestArrivals() {
        HomeFirstChildFragment2 page = HomeFragmentTest.firstPage(Shell.mainSignedIn());
        Ui.tap(HomeFragmentTest.row(page.recyclerView, RecommendBean2.class).findViewById(R.id.item_btn_card_more));
        LatestMoviesActivity latest = Robolectric.buildActivity(LatestMoviesActivity.class, Ui.awaitStarted()).setup().get();
        Ui.await(() -> Ui.shows(latest.findViewById(R.id.latest_movies_view_pager), "周末大冒险"));
    }

    @Test
    public void categoryMoreListFiltersByYear() {
        HomeFirstChildFragment2 page = HomeFragmentTest.firstPage(Shell.mainSignedIn());
        // The category rows arrive in any order: take the films' (type 1).
        Predicate<Object> films = o -> o instanceof HomeCategory && ((HomeCategory) o).getTypeId() == 1;
        Ui.await(() -> page.adapter.getItems().stream().anyMatch(films));
        Ui.tap(HomeFragmentTest.row(page.recyclerView, films).findViewById(R.id.btn_more));
        RecommendMoreActivity more = Robolectric.buildActivity(RecommendMoreActivity.class, Ui.awaitStarted()).setup().get();
        View list = more.findViewById(R.id.recommend_more_view_pager);
        Ui.await(() -> Ui.shows(list, "星际远航"));

        // Opening the year filter loads its options. Choosing 2019 must bring in the 2019 title
        // and drop the other one, and afterwards 2019 must not appear in ll_filter_content.
        Ui.tap(more.findViewById(R.id.ll_filter_year));
        Ui.await(() -> Ui.shows(more.findViewById(R.id.rv_filter_options), "2019"));
        Ui.tapText(more.findViewById(R.id.rv_filter_options), "2019");
        Ui.await(() -> Ui.shows(list, "深海回声") && !Ui.shows(list, "星际远航"));
        assertFalse(Ui.shows(more.findViewById(R.id.ll_filter_content), "2019"));
    }
}
