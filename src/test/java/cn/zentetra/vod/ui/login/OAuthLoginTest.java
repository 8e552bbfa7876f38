/*
 * Signs in through QQ, WeChat and carrier one-click on LoginActivity. The third-party SDKs are
 * answered through the test environment's hooks, using grants the backend issues. open() waits for
 * the page's form and footer and agrees to the terms, choose() picks a method from the other-login
 * sheet, and signedIn() waits for the page to finish with a session and maps that session's access
 * token to its backend account. Registering a package through the package-manager shadow makes the
 * QQ or WeChat app appear installed.
 */
package cn.zentetra.vod.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.view.View;

import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import app.session.UserSession;
import backend.Accounts;
import cn.zentetra.vod.App;
import cn.zentetra.vod.R;
import cn.zentetra.vod.wxapi.WXEntryActivity;
import testing.BackendTest;
import testing.Shell;
import testing.ThirdParty;
import testing.Ui;

@RunWith(RobolectricTestRunner.class)
public class OAuthLoginTest extends BackendTest {

    @Before
    public void freshLoginPage() {
        App.authLoginCapabilities = null;
        UserSession.INSTANCE.clearTokens();
    }

    /** The login page from the launcher, its sign-in methods loaded (on mobile data it tries one-click at once), its terms agreed to. */
    private static LoginActivity open() {
        LoginActivity a = Shell.login();
        Ui.await(() -> App.authLoginCapabilities != null && a.findViewById(R.id.ll_footer_other).isShown()
                && a.findViewById(R.id.ll_login_form_content).isShown());
        Ui.tap(a.findViewById(R.id.cb_login_agreement));
        return a;
    }

    /** 其他登录方式, then a method in the sheet. */
    private static void choose(LoginActivity a, String method) {
        Ui.tap(a.findViewById(R.id.tv_footer_other));
        View sheet = ShadowDialog.getLatestDialog().findViewById(R.id.rv_other_login_methods);
        Ui.await(() -> Ui.find(sheet, method) != null);
        Ui.tapText(sheet, method);
    }

    /** The account the app's session belongs to once the login page has gone on. */
    private static Accounts.User signedIn(LoginActivity a) {
        // Both conditions are needed so the token is read only after login has completed and the
        // page has gone on.
        Ui.await(() -> a.isFinishing() && UserSession.INSTANCE.hasSession());
        return backend().accounts.byAccessToken(UserSession.INSTANCE.getAccessToken());
    }

    /**
     * Adds a package with the given name and signatures to Robolectric's package manager, so that
     * checks for the app find it.
     */
    private static void install(String pkg, Signature... signatures) {
        PackageInfo app = new PackageInfo();
        app.packageName = pkg;
        app.signatures = signatures;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(app);
    }

    /**
     * Runs a whole QQ sign-in through the consent page and returns the id of the backend account
     * it signed in.
     */
    private static long signInOnConsentPage(String qq) throws Exception {
        LoginActivity a = open();
        choose(a, "QQ登录");
        ThirdParty.agree(a, qq);
        return signedIn(a).id;
    }

    @Test
    public void qqConsentPageSignsInANewAccountAndTheSameQqAccountSignsInThatOneAgain() throws Exception {
        // A QQ id unique to this run makes the first sign-in create an account, and the second
        // sign-in with the same id must resolve to that same account id.
        String qq = "qq" + System.nanoTime();
        long first = signInOnConsentPage(qq);
        assertEquals(first, signInOnConsentPage(qq));
    }

    @Test
    public void tokenTheQqAppHandsBackSignsIn() {
        // Setting the QQ app id and installing the QQ package make login go through the QQ app.
        // The app id is cleared in finally whatever the outcome.
        backend().setOAuthAppId("qq", "1100000001");
        try {
            install("com.tencent.mobileqq");
            String openId = "openid" + System.nanoTime();
            // The next login the QQ SDK answers returns a backend grant for this openid.
            Tencent.answerNextLogin(backend().thirdPartyGrant("qq", openId), openId);
            LoginActivity a = open();
            choose(a, "QQ登录");
            assertNotNull(signedIn(a));
        } finally {
            backend().setOAuthAppId("qq", null);
        }
    }

    /** WeChat (its signing certificate as the served SDK checks it) asked to authorize; its answer goes to the app's WXEntryActivity. */
    @Test
    public void weChatAnswerDeliveredToTheEntryActivitySignsIn() throws Exception {
        // The WeChat SDK's own class file is read as ISO-8859-1, which maps each byte to one char.
        // The first long hex run found in it is installed as the WeChat package's signature, so
        // the SDK's signature check on that app passes.
        try (InputStream sdk = WXAPIFactory.class.getResourceAsStream("WXApiImplComm.class")) {
            Matcher cert = Pattern.compile("3082[0-9a-f]{600,}").matcher(new String(sdk.readAllBytes(), StandardCharsets.ISO_8859_1));
            assertTrue(cert.find());
            install("com.tencent.mm", new Signature(cert.group()));
        }
        LoginActivity a = open();
        choose(a, "微信登录");
        Intent asked = Ui.awaitStarted();
        assertEquals("com.tencent.mm", asked.getComponent().getPackageName());

        // The authorization response is built as WeChat returns it: a SendAuth.Resp whose code is
        // a backend grant, packed into a bundle with the target package and the sendresp content,
        // and sent back through MMessageActV2. The delivered intent must resolve to an activity in
        // the app, and WXEntryActivity is then launched from it to finish sign-in.
        SendAuth.Resp answer = new SendAuth.Resp();
        answer.code = backend().thirdPartyGrant("wechat", "wx" + System.nanoTime());
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = a.getPackageName();
        args.content = "weixin://sendresp";
        args.bundle = new Bundle();
        answer.toBundle(args.bundle);
        args.bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.send(a, args);
        Intent delivered = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        assertNotNull(a.getPackageManager().resolveActivity(delivered, 0));
        Shell.next(WXEntryActivity.class);
        assertNotNull(signedIn(a));
    }

    /** On mobile data the page tries one-click at once (the carrier stand-in refuses); its button tried again gets the carrier's token. */
    @Test
    public void oneClickButtonSignsInTheAccountOfThePhoneNumberTheCarrierVouchesFor() {
        // The active network is marked as cellular with internet, so the page treats the device as
        // being on mobile data.
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities mobileData = ShadowNetworkCapabilities.newInstance();
        shadowOf(mobileData).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(mobileData).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), mobileData);
        // The phone number is 137 followed by the last eight digits of the clock, zero-padded; a
        // clock ending in 00012345 gives 13700012345.
        String phone = "137" + String.format("%08d", System.nanoTime() % 100000000L);
        LoginActivity a = open();
        // The next one-click answer is a grant vouching for that phone, and the account signed in
        // must carry the same mobile number.
        PhoneNumberAuthHelper.answerNextWith(backend().thirdPartyGrant("oneclick", phone));
        Ui.tap(a.findViewById(R.id.btn_oneclick_login));
        assertEquals(phone, signedIn(a).mobile);
    }
}
