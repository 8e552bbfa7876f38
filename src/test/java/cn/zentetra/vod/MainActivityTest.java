package cn.zentetra.vod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testing.BackendTest;
import testing.Shell;

/** The main shell as a signed-in user reaches it from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends BackendTest {

    @Test
    public void bottomTabsFollowNavConfigAndBackTwiceExits() {
        MainActivity main = Shell.mainSignedIn();
        LinearLayout items = main.findViewById(R.id.bottom_nav_items);
        assertEquals(5, items.getChildCount());
        assertEquals("排行榜", ((TextView) items.getChildAt(2)).getText().toString());

        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(main.isFinishing());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());
    }

    @Test
    public void newerVersionOnTheBackendPromptsUpdate() {
        backend().setLatestVersion("99.0", false);
        try {
            MainActivity main = Shell.mainSignedIn();
            assertNotNull(main.updateDialog);
            assertTrue(main.updateDialog.isShowing());
        } finally {
            backend().setLatestVersion("1.0", false);
        }
    }
}
