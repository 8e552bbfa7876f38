package testing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import cn.zentetra.vod.R;
import cn.zentetra.vod.ui.login.OAuthWebActivity;

/** Plays the user on a third party's consent page, which Robolectric's WebView does not render. */
public final class ThirdParty {

    private ThirdParty() {
    }

    /**
     * On the consent page the app opened from `from`: names the account held there and agrees (the
     * form sent as the WebView would); the callback address it returns to goes to the page's own
     * client, and the page's result back to `from`.
     */
    public static void agree(Activity from, String account) throws IOException {
        OAuthWebActivity page = Shell.next(OAuthWebActivity.class);
        WebView web = page.findViewById(R.id.web_oauth);
        HttpURLConnection form = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl() + "&account=" + account).openConnection();
        form.setInstanceFollowRedirects(false);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, form.getHeaderField("Location")));
        shadowOf(from).receiveResult(page.getIntent(), shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
    }
}
