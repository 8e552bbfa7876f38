/*
 * Opens the library tab (nav index 1) and finds its resumed category page. It then taps the region
 * chip 香港 and waits until the list, scrolled to its end on each poll, shows two expected titles
 * and not a third.
 */
package cn.zentetra.vod.ui.screen;

import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.zentetra.vod.MainActivity;
import cn.zentetra.vod.R;
import testing.BackendTest;
import testing.Shell;
import testing.Ui;

/** The library tab: a category's movies, narrowed by tapping a region chip. */
@RunWith(RobolectricTestRunner.class)
public class Library2FragmentTest extends BackendTest {

    /**
     * Returns the first resumed CategoryFragment child, taken as the page on screen, or null while
     * none is resumed.
     */
    private static CategoryFragment shownPage(Fragment library) {
        for (Fragment f : library.getChildFragmentManager().getFragments()) {
            if (f instanceof CategoryFragment && f.isResumed()) {
                return (CategoryFragment) f;
            }
        }
        return null;
    }

    @Test
    public void regionChipNarrowsTheCategoryMovies() {
        MainActivity main = Shell.mainSignedIn();
        LinearLayout items = main.findViewById(R.id.bottom_nav_items);
        Ui.tap(items.getChildAt(1));
        Fragment library = main.tabFragments[MainActivity.TAB_LIBRARY];
        // The page is looked up afresh on each poll because it may not exist yet when waiting
        // starts.
        Ui.await(() -> shownPage(library) != null && Ui.shows(shownPage(library).recyclerView, "香港"));
        CategoryFragment page = shownPage(library);
        Ui.await(() -> page.adapter.getItemCount() > 1);

        Ui.tapText(page.recyclerView, "香港");
        Ui.await(() -> {
            // Scrolling to the last position on every poll brings later rows into view, so the
            // title checks can find rows beyond the first screen.
            page.recyclerView.scrollToPosition(page.adapter.getItemCount() - 1);
            return Ui.shows(page.recyclerView, "暗夜孤城") && Ui.shows(page.recyclerView, "长街追击")
                    && !Ui.shows(page.recyclerView, "星际远航");
        });
    }
}
