/*
 * Reaches the topic list through the more-topics card on a category page of the signed-in home.
 * One test follows the path from list to topic detail to a movie and checks the player intent it
 * produces. The other seeds ten extra topics and checks that scrolling to the end appends exactly
 * one more entry to the list.
 */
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

        // The tap only records a start intent, so the list activity is built from that intent to
        // receive its extras.
        TopicListActivity list = Robolectric.buildActivity(TopicListActivity.class, Ui.awaitStarted()).setup().get();
        assertEquals("专题", list.titleTextView.getText().toString());
        Ui.await(() -> Ui.shows(list.recyclerView, "高分必看"));
        Ui.tapText(list.recyclerView, "高分必看");

        TopicDetailActivity detail = Robolectric.buildActivity(TopicDetailActivity.class, Ui.awaitStarted()).setup().get();
        Ui.await(() -> Ui.shows(detail.recyclerView, "樱花物语"));
        Ui.tapText(detail.recyclerView, "樱花物语");
        // The shared home-test helper checks that the started intent plays movie 107.
        HomeFragmentTest.assertPlays(Ui.awaitStarted(), 107);
    }

    @Test
    public void scrollingToTheEndAddsTheNextPageOfTopicsOnce() {
        // Seeds topics with ids 201 to 210, titled 片单1 to 片单10.
        for (int i = 1; i <= 10; i++) backend().addTopic(200 + i, "片单" + i);
        HomeOtherChildFragment page = HomeFragmentTest.categoryPage(Shell.mainSignedIn());
        Ui.tapText(HomeFragmentTest.row(page.recyclerView, TopicCardItem.class), "更多专题");
        TopicListActivity list = Robolectric.buildActivity(TopicListActivity.class, Ui.awaitStarted()).setup().get();
        // The test expects 12 topics on the first page and 13 in total, with the last seeded topic
        // at index 12.
        Ui.await(() -> list.topicList.size() >= 12);

        // The large scroll distance reaches the end of the list, which triggers loading the next
        // page.
        list.recyclerView.scrollBy(0, 100000);
        Ui.await(() -> list.topicList.size() > 12);
        // Settling lets any repeated load-more finish, so the exact count of 13 would catch a page
        // appended twice.
        Ui.settle();
        assertEquals(13, list.topicList.size());
        assertEquals("片单10", list.topicList.get(12).getTitle());
    }
}
