package cn.zentetra.vod.ui.rank;

import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import cn.zentetra.vod.MainActivity;
import cn.zentetra.vod.R;
import testing.BackendTest;
import testing.Shell;
import testing.Ui;

/** Rank boards on the ranking tab, the overall rank list and a category's rank list. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h4000dp")
public class RankFragmentTest extends BackendTest {

    @Test
    public void rankListsShowRankedMovies() {
        MainActivity main = Shell.mainSignedIn();
        RankListActivity.start(main);
        RankListActivity all = Robolectric.buildActivity(RankListActivity.class, Ui.awaitStarted()).setup().get();
        Ui.await(() -> Ui.shows(all.findViewById(android.R.id.content), "山河故梦"));

        TypeRankListActivity.start(main, 1, "电影");
        TypeRankListActivity movies = Robolectric.buildActivity(TypeRankListActivity.class, Ui.awaitStarted()).setup().get();
        Ui.await(() -> Ui.shows(movies.findViewById(android.R.id.content), "长街追击"));
    }
}
