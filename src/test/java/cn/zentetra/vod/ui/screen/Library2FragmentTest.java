package cn.zentetra.vod.ui.screen;

import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import cn.zentetra.vod.MainActivity;
import cn.zentetra.vod.R;
import testing.BackendTest;
import testing.Shell;
import testing.Ui;

/** The library tab: movies of the chosen category from the backend's catalog. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h4000dp")
public class Library2FragmentTest extends BackendTest {

    @Test
    public void libraryTabListsCategoryMovies() {
        MainActivity main = Shell.mainSignedIn();
        LinearLayout items = main.findViewById(R.id.bottom_nav_items);
        items.getChildAt(1).performClick();
        Ui.await(() -> Ui.shows(main.tabFragments[MainActivity.TAB_LIBRARY].getView(), "长街追击"));
    }
}
