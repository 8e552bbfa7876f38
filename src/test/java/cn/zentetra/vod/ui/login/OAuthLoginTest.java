package cn.zentetra.vod.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.session.UserSession;
import cn.zentetra.vod.App;
import cn.zentetra.vod.R;
import testing.BackendTest;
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

    @Test
    public void withoutSignInSdksTheLoginPageOffersOnlyItsForm() {
        App.authLoginCapabilities = null;
        UserSession.INSTANCE.clearTokens();
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Ui.await(() -> App.authLoginCapabilities != null);
        assertEquals(View.GONE, a.findViewById(R.id.ll_footer_other).getVisibility());

        a.findViewById(R.id.btn_oneclick_login).performClick();
        assertEquals("请在后台「认证中心 → 一键登录」填写 Android 认证方案密钥", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_login_form_content).getVisibility());
        assertFalse(UserSession.INSTANCE.hasSession());
    }
}
