package cn.zentetra.vod.ui.invite;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.zentetra.vod.R;
import testing.BackendTest;
import testing.Shell;
import testing.Ui;

/** Job 37: Mine → invite friends opens the invite page on the backend's https link base with a session ticket. */
@RunWith(RobolectricTestRunner.class)
public class InviteWebActivityTest extends BackendTest {

    @Test
    public void invitePageOpensOverHttpsWithTicket() {
        Ui.tap(Shell.mine(Shell.mainSignedIn()).findViewById(R.id.llExpand));
        WebView web = Shell.next(InviteWebActivity.class).findViewById(R.id.h5_webview);
        Ui.await(() -> shadowOf(web).getLastLoadedUrl() != null);

        Uri page = Uri.parse(shadowOf(web).getLastLoadedUrl());
        assertTrue(page.toString(), "https".equals(page.getScheme()) && "127.0.0.1".equals(page.getHost()) && page.getPort() != backend().port());
        assertTrue(page.toString(), "/profile/invite".equals(page.getPath()) && page.getQueryParameter("ticket").startsWith("wt_"));
    }
}
