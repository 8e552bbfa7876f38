package cn.zentetra.vod.ui.home;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import cn.zentetra.vod.MainActivity;
import testing.BackendTest;
import testing.Shell;
import testing.Ui;

/** Latest arrivals, opened as the home page's latest card opens it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h4000dp")
public class LatestMoviesActivityTest extends BackendTest {

    @Test
    public void latestMoviesListsNewestArrivals() {
        MainActivity main = Shell.mainSignedIn();
        LatestMoviesActivity.launch(main);
        LatestMoviesActivity latest = Robolectric.buildActivity(LatestMoviesActivity.class, Ui.awaitStarted()).setup().get();
        Ui.await(() -> Ui.shows(latest.findViewById(android.R.id.content), "周末大冒险"));
    }
}
