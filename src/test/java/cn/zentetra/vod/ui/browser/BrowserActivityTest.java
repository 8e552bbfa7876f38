/*
 * Starts BrowserActivity with url and title extras that point at a static page of the test
 * backend. It then checks the WebView's last loaded URL, the title bar text, and that the back
 * icon closes the screen.
 */
package cn.zentetra.vod.ui.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.zentetra.vod.R;
import testing.BackendTest;
import testing.Ui;

/** In-app browser loads the page it is given (WebView pages do not render under Robolectric). */
@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest extends BackendTest {

    @Test
    public void loadsGivenUrlWithTitle() {
        String url = backend().baseUrl() + "/static/terms/maintenance_notice.html";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BrowserActivity.class)
                .putExtra("url", url).putExtra("title", "维护公告");
        BrowserActivity a = Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
        WebView web = a.findViewById(R.id.wv_browser);
        // Robolectric's WebView shadow records the requested URL without rendering the page, so
        // the check is on the last loaded URL.
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        assertEquals("维护公告", ((TextView) a.findViewById(R.id.tv_title)).getText().toString());
        // Tapping the back icon is expected to finish the activity.
        Ui.tap(a.findViewById(R.id.iv_back));
        assertTrue(a.isFinishing());
    }
}
