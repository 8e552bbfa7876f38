package cn.zentetra.vod.ui.home;

import static org.junit.Assert.assertEquals;

import android.view.View;

import androidx.fragment.app.Fragment;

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

/** The home tab: category tabs and the recommendation rows of page 0, a category page, its "more" lists. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h4000dp")
public class HomeFragmentTest extends BackendTest {

    private static HomeFragment home(MainActivity main) {
        return (HomeFragment) main.tabFragments[MainActivity.TAB_HOME];
    }

    private static View childPage(HomeFragment home, Class<?> type) {
        for (Fragment f : home.requireActivity().getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f.getView();
            }
        }
        return null;
    }

    @Test
    public void homeShowsCategoryTabsAndLatestRow() {
        MainActivity main = Shell.mainSignedIn();
        HomeFragment home = home(main);
        Ui.await(() -> home.tabLayout.getTabCount() == 5);
        assertEquals("电视剧", String.valueOf(home.tabLayout.getTabAt(2).getText()));
        Ui.await(() -> Ui.shows(childPage(home, HomeFirstChildFragment2.class), "星际远航"));
    }

    @Test
    public void categoryTabShowsItsMovies() {
        MainActivity main = Shell.mainSignedIn();
        HomeFragment home = home(main);
        Ui.await(() -> home.tabLayout.getTabCount() > 1);
        home.tabLayout.getTabAt(1).select();
        Ui.await(() -> Ui.shows(childPage(home, HomeOtherChildFragment.class), "长街追击"));
    }
}
