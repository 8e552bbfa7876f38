package cn.zentetra.vod.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.session.UserSession;
import cn.zentetra.vod.App;
import cn.zentetra.vod.R;
import cn.zentetra.vod.wxapi.WXEntryActivity;
import testing.BackendTest;
import testing.Shell;
import testing.Ui;

@RunWith(RobolectricTestRunner.class)
public class OAuthLoginTest extends BackendTest {

    /** The page itself is not rendered under Robolectric: the callback URL is handed to the page's own client. */
    @Test
    public void webAuthorizePageReturnsTheCallbackCode() {
        String authorize = backend().baseUrl() + "/oauth/authorize?client_id=x";
        Intent start = new Intent(RuntimeEnvironment.getApplication(), OAuthWebActivity.class)
                .putExtra(OAuthWebActivity.EXTRA_OAUTH_PLATFORM, OAuthWebActivity.PLATFORM_QQ)
                .putExtra(OAuthWebActivity.EXTRA_AUTHORIZE_URL, authorize);
        OAuthWebActivity a = Robolectric.buildActivity(OAuthWebActivity.class, start).setup().get();
        WebView web = a.findViewById(R.id.web_oauth);
        assertEquals(authorize, shadowOf(web).getLastLoadedUrl());

        String callback = backend().apiUrl() + "user-center/auth/oauth/qq/callback?code=c0de&state=s";
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, callback));
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("c0de", shadowOf(a).getResultIntent().getStringExtra(OAuthWebActivity.EXTRA_AUTH_CODE));
    }

    /** WeChat answers a log-in or binding by starting <package>.wxapi.WXEntryActivity, which hands the answer on and closes. */
    @Test
    public void weChatAnswerIsTakenByTheEntryActivityTheManifestDeclares() {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        Intent answer = new Intent().setClassName(pkg, pkg + ".wxapi.WXEntryActivity");
        assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(answer, 0));
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class, answer).setup().get().isFinishing());
    }

    @Test
    public void withoutSignInSdksTheLoginPageOffersOnlyItsForm() {
        App.authLoginCapabilities = null;
        UserSession.INSTANCE.clearTokens();
        LoginActivity a = Shell.login();
        Ui.await(() -> App.authLoginCapabilities != null);
        assertFalse(a.findViewById(R.id.ll_footer_other).isShown());
        assertFalse(a.findViewById(R.id.btn_oneclick_login).isShown());
        assertTrue(a.findViewById(R.id.ll_login_form_content).isShown());
        assertFalse(UserSession.INSTANCE.hasSession());
    }
}
