package cn.zentetra.vod.ui.specialtopic;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import testing.BackendTest;
import testing.Ui;

/** Topics: the list from the backend, a topic opened to its detail with its movies. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h4000dp")
public class TopicListActivityTest extends BackendTest {

    @Test
    public void topicListOpensDetailWithItsMovies() {
        TopicListActivity list = Robolectric.buildActivity(TopicListActivity.class).setup().get();
        Ui.await(() -> Ui.shows(list.recyclerView, "高分必看"));
        Ui.await(() -> list.recyclerView.getChildCount() > 0);
        list.recyclerView.getChildAt(0).performClick();
        Intent detail = Ui.awaitStarted();
        TopicDetailActivity screen = Robolectric.buildActivity(TopicDetailActivity.class, detail).setup().get();
        Ui.await(() -> Ui.shows(screen.findViewById(android.R.id.content), "樱花物语"));
    }
}
