package cn.zentetra.vod.ui.specialtopic;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.zentetra.vod.ui.home.HomeFragmentTest;
import cn.zentetra.vod.ui.home.HomeOtherChildFragment;
import testing.BackendTest;
import testing.Shell;
import testing.Ui;

/** Topics: a category page's 更多专题 opens the topic list, a topic its detail, a movie the player. */
@RunWith(RobolectricTestRunner.class)
public class TopicListActivityTest extends BackendTest {

    @Test
    public void moreTopicsListsTopicsAndOpensTheirMovies() {
        HomeOtherChildFragment page = HomeFragmentTest.categoryPage(Shell.mainSignedIn());
        Ui.tapText(HomeFragmentTest.row(page.recyclerView, TopicCardItem.class), "更多专题");

        TopicListActivity list = Robolectric.buildActivity(TopicListActivity.class, Ui.awaitStarted()).setup().get();
        assertEquals("专题", list.titleTextView.getText().toString());
        Ui.await(() -> Ui.shows(list.recyclerView, "高分必看"));
        Ui.tapText(list.recyclerView, "高分必看");

        TopicDetailActivity detail = Robolectric.buildActivity(TopicDetailActivity.class, Ui.awaitStarted()).setup().get();
        Ui.await(() -> Ui.shows(detail.recyclerView, "樱花物语"));
        Ui.tapText(detail.recyclerView, "樱花物语");
        HomeFragmentTest.assertPlays(Ui.awaitStarted(), 107);
    }
}
