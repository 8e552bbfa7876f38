/*
 * Robolectric checks of how log-in and send-code flows pass through the app's captcha screens,
 * driven by switches on the shared backend that each test resets in finally. The built-in captcha
 * is answered by reading back the code the backend issued; third-party screens are answered by
 * invoking their WebView's "Android" JavaScript bridge through reflection. Because the log-in
 * activity and each captcha activity are built separately, a captcha's result reaches log-in only
 * when handed over with receiveResult.
 */
package cn.zentetra.vod.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import api.VodApi;
import app.session.ServiceLocator;
import app.session.UserSession;
import cn.zentetra.vod.App;
import cn.zentetra.vod.MainActivity;
import cn.zentetra.vod.R;
import cn.zentetra.vod.ui.login.AliyunCaptchaActivity;
import cn.zentetra.vod.ui.login.BuiltinCaptchaActivity;
import cn.zentetra.vod.ui.login.Geetest4CaptchaActivity;
import cn.zentetra.vod.ui.login.LoginActivity;
import cn.zentetra.vod.ui.login.TencentCaptchaActivity;
import cn.zentetra.vod.ui.login.ForgotPasswordActivity;
import kotlin.Unit;
import testing.BackendTest;
import testing.Shell;
import testing.Ui;

@RunWith(RobolectricTestRunner.class)
public class UnifiedCaptchaUtilsTest extends BackendTest {

    @Test
    public void sceneWithoutCaptchaPassesWithAnEmptyTicket() {
        ForgotPasswordActivity host = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
        // Clears starts from the host's own setup so the null check below sees only what
        // verifyCaptcha started.
        shadowOf(host).clearNextStartedActivities();
        AtomicReference<String> ticket = new AtomicReference<>();
        // The Kotlin callbacks return Unit.INSTANCE; only the first records anything, so a
        // non-null ticket means success was reported.
        new UnifiedCaptchaUtils(host).verifyCaptcha("login", t -> {
            ticket.set(t);
            return Unit.INSTANCE;
        }, () -> Unit.INSTANCE);
        Ui.await(() -> ticket.get() != null);
        assertEquals("", ticket.get());
        assertNull("no captcha screen is opened", shadowOf(host).getNextStartedActivity());
    }

    /** The log-in page, with the start config's capabilities read, demo's password typed and the agreement ticked. */
    private static LoginActivity demoPasswordFilledIn() {
        // The capabilities are a static field; clearing them makes the await below wait for this
        // screen's own fetch instead of a value left by an earlier test.
        App.authLoginCapabilities = null;
        LoginActivity login = Shell.login();
        Ui.await(() -> App.authLoginCapabilities != null);
        ((EditText) login.findViewById(R.id.et_login_e1)).setText("demo");
        ((EditText) login.findViewById(R.id.et_login_e2)).setText("demo123");
        Ui.tap(login.findViewById(R.id.cb_login_agreement));
        return login;
    }

    /** Taps the control, answers the captcha screen it opens and hands the answer back as the system does. */
    public static void answerCaptcha(Activity login, int control, boolean rightValue) {
        Ui.tap(login.findViewById(control));
        // The intent is kept so it can both build the captcha screen and address the result back
        // to log-in.
        Intent asked = Ui.awaitStarted();
        assertEquals(BuiltinCaptchaActivity.class.getName(), asked.getComponent().getClassName());
        BuiltinCaptchaActivity c = Robolectric.buildActivity(BuiltinCaptchaActivity.class, asked).setup().get();
        TextView tip = c.findViewById(R.id.tv_tip);
        Ui.await(() -> "点击图片可刷新".contentEquals(tip.getText()));
        assertNotNull("no captcha image", ((ImageView) c.findViewById(R.id.iv_captcha)).getDrawable());
        // The code the backend issued for the image, so the test can type it without reading the
        // picture.
        String code = backend().lastCaptchaCode();
        ((EditText) c.findViewById(R.id.et_captcha_value)).setText(rightValue ? code : code.replace(code.charAt(0), code.charAt(0) == '9' ? '0' : '9'));
        Ui.tap(c.findViewById(R.id.btn_confirm));
        assertTrue(c.isFinishing());
        // The two activities are built independently, so the captcha's result code and intent are
        // delivered to the log-in screen by hand.
        shadowOf(login).receiveResult(asked, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
    }

    @Test
    public void builtinCaptchaGuardsPasswordLoginWrongValueRefusedRightOnePasses() {
        backend().setBuiltinCaptcha(true);
        try {
            LoginActivity login = demoPasswordFilledIn();

            // The captcha screen shows its title above the image and confirm button; its back arrow cancels.
            Ui.tap(login.findViewById(R.id.btn_login));
            Intent asked = Ui.awaitStarted();
            BuiltinCaptchaActivity back = Robolectric.buildActivity(BuiltinCaptchaActivity.class, asked).setup().get();
            // getLocationOnScreen fills x at index 0 and y at index 1; a smaller y for the title
            // means it sits higher.
            int[] title = new int[2], confirm = new int[2];
            back.findViewById(R.id.tv_title).getLocationOnScreen(title);
            back.findViewById(R.id.btn_confirm).getLocationOnScreen(confirm);
            assertTrue(title[1] < confirm[1]);
            Ui.tap(back.findViewById(R.id.iv_back));
            assertEquals(Activity.RESULT_CANCELED, shadowOf(back).getResultCode());
            // A cancel carries no data; log-in must still accept the next attempt below.
            shadowOf(login).receiveResult(asked, Activity.RESULT_CANCELED, null);

            // A wrong value is refused by the backend: a failure toast and still no session.
            answerCaptcha(login, R.id.btn_login, false);
            Ui.await(() -> "验证失败，请重试".equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(UserSession.INSTANCE.hasSession());

            answerCaptcha(login, R.id.btn_login, true);
            // peek waits without consuming; the get below then takes the started MainActivity
            // intent.
            Ui.await(() -> shadowOf(login).peekNextStartedActivity() != null);
            assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
            assertTrue(UserSession.INSTANCE.hasSession());
        } finally {
            // Reset in finally because the backend is shared across tests in the JVM.
            backend().setBuiltinCaptcha(false);
        }
    }

    @Test
    public void sendCodeRefusesAWrongBuiltinCaptchaValue() {
        backend().setBuiltinCaptcha(true);
        // Code log-in is switched on for this test and off again in finally.
        backend().setRegisterSetting("codeLoginEnabled", new JsonPrimitive(true));
        try {
            App.authLoginCapabilities = null;
            LoginActivity login = Shell.login();
            Ui.await(() -> App.authLoginCapabilities != null);
            // Switches the form to code log-in, so the send-code control below is the one that
            // asks for the captcha.
            Ui.tap(login.findViewById(R.id.tv_switch_login_mode));
            ((EditText) login.findViewById(R.id.et_login_e1)).setText("13800000023");
            Ui.tap(login.findViewById(R.id.cb_login_agreement));
            answerCaptcha(login, R.id.tv_send_sms_code, false);
            Ui.await(() -> "图形验证码错误".equals(ShadowToast.getTextOfLatestToast()));
            // No verification code is recorded for the number, so the refused captcha kept the
            // code from being sent.
            assertNull(backend().lastVerificationCode("13800000023"));
        } finally {
            backend().setBuiltinCaptcha(false);
            backend().setRegisterSetting("codeLoginEnabled", new JsonPrimitive(false));
        }
    }

    /** Geetest 3's page can't reach its maker's server here, so it fails: closing it reports the failure once, and log-in stays usable. */
    @Test
    public void geetest3FailureIsReportedOnce() {
        try {
            // Switched on inside try, so finally resets it even if the test fails midway.
            backend().setCaptcha("geetest");
            LoginActivity login = demoPasswordFilledIn();
            Ui.tap(login.findViewById(R.id.btn_login));
            // The dialog's "Network Timeout" text marks the failure the page reaches while it
            // can't load.
            Ui.await(() -> ShadowDialog.getLatestDialog() != null && Ui.shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Network Timeout"));
            // Clears earlier toasts so the assertion below sees only what closing the dialog
            // produced.
            ShadowToast.reset();
            ShadowDialog.getLatestDialog().onBackPressed();
            ShadowLooper looper = shadowOf(Looper.getMainLooper());
            // Runs queued main-thread tasks one at a time until idle, capped at 100 so a task that
            // keeps reposting cannot hang the test.
            for (int i = 0; i < 100 && !looper.isIdle(); i++) looper.runOneTask();
            assertTrue(looper.isIdle() && !ShadowDialog.getLatestDialog().isShowing());
            assertEquals("验证失败，请重试", ShadowToast.getTextOfLatestToast());
        } finally {
            backend().setCaptcha("none");
        }
    }

    /**
     * Each third-party captcha a test switches on opens its screen from log-in; a made-up answer is refused, the one its page was issued signs in.
     * Tencent's page answer signs in only through its verification. Geetest 3's SDK loads its page from geetest.com, out of reach here: its answer
     * goes in with the fields log-in sends, for the challenge the app's register call was issued.
     */
    @Test
    public void thirdPartyCaptchaScreensOpenFromLoginAndOnlyTheirIssuedAnswerSignsIn() throws Exception {
        // Parallel arrays: index i pairs each provider switch with the screen class log-in must
        // open for it.
        String[] providers = {"tencent", "geetest4", "aliyun"};
        Class<?>[] screens = {TencentCaptchaActivity.class, Geetest4CaptchaActivity.class, AliyunCaptchaActivity.class};
        try {
            VodApi api = ServiceLocator.INSTANCE.createJsonService(VodApi.class);
            // Map.of is immutable, so it is copied into a HashMap that putAll can extend; each
            // call below gets its own copy.
            Map<String, Object> sent = new HashMap<>(Map.of("loginType", "username", "account", "demo", "password", "demo123", "platform", "app"));
            backend().setCaptcha("tencent");
            // A Tencent answer sent straight to the log-in API, without the app's verification
            // step, is refused.
            sent.putAll(Map.of("captchaProvider", "tencent", "captchaId", backend().passCaptcha()));
            assertFalse(api.loginByPassword(new HashMap<>(sent)).blockingFirst().isSuccess());
            backend().setCaptcha("geetest");
            // The challenge the backend issued to the app's register call; passCaptcha answers
            // with JSON holding the matching validate and seccode.
            String challenge = api.geetest3Register("native", null).blockingFirst().getData().getChallenge();
            JsonObject page = JsonParser.parseString(backend().passCaptcha()).getAsJsonObject();
            sent.putAll(Map.of("captchaProvider", "geetest3", "geetestChallenge", "made-up",
                    "geetestValidate", page.get("geetest_validate").getAsString(), "geetestSeccode", page.get("geetest_seccode").getAsString()));
            // The same validate and seccode with a made-up challenge are refused.
            assertFalse(api.loginByPassword(new HashMap<>(sent)).blockingFirst().isSuccess());
            sent.put("geetestChallenge", challenge);
            // Only the issued challenge lets the identical fields sign in.
            assertTrue(api.loginByPassword(sent).blockingFirst().isSuccess());

            for (int i = 0; i < providers.length; i++) {
                backend().setCaptcha(providers[i]);
                // Each provider gets a made-up answer first, then the one the backend accepts.
                for (String pass : new String[]{"made-up", backend().passCaptcha()}) {
                    // Tencent's bridge callback takes a ticket and a random string; Geetest 4
                    // takes one JSON string with the pass token inside; Aliyun takes one JSON
                    // string holding captchaVerifyParam.
                    Object[] answer = i == 0 ? new Object[]{pass, "rs-1"} : new Object[]{i == 1
                            ? "{\"lot_number\":\"l1\",\"captcha_output\":\"o1\",\"pass_token\":\"" + pass + "\",\"gen_time\":\"1\"}"
                            : "{\"captchaVerifyParam\":\"" + pass + "\"}"};
                    ShadowToast.reset();
                    // A new log-in screen per attempt, with capabilities read again for the
                    // current provider.
                    LoginActivity login = demoPasswordFilledIn();
                    Ui.tap(login.findViewById(R.id.btn_login));
                    Intent asked = Ui.awaitStarted();
                    assertEquals(screens[i].getName(), asked.getComponent().getClassName());
                    // asSubclass gives the Class<? extends Activity> that buildActivity needs.
                    Activity c = Robolectric.buildActivity(screens[i].asSubclass(Activity.class), asked).setup().get();
                    View back = c.findViewById(R.id.iv_back);
                    assertTrue(providers[i] + " back arrow", back.isShown() && back.getWidth() > 0 && ((ImageView) back).getDrawable() != null);
                    assertEquals("安全验证", ((TextView) c.findViewById(R.id.tv_title)).getText().toString());
                    ViewGroup container = c.findViewById(R.id.container);
                    // The bridge registered under "Android" on the container's first WebView is
                    // what the provider page calls on success.
                    Object bridge = shadowOf((WebView) container.getChildAt(0)).getJavascriptInterface("Android");
                    for (Method m : bridge.getClass().getMethods()) {
                        // Invokes the onSuccess method whose parameter count matches the answer:
                        // two for Tencent, one otherwise.
                        if (m.getName().equals("onSuccess") && m.getParameterCount() == answer.length) m.invoke(bridge, answer);
                    }
                    Ui.await(c::isFinishing);
                    shadowOf(login).receiveResult(asked, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
                    if (pass.equals("made-up")) {
                        Ui.await(() -> "验证失败，请重试".equals(ShadowToast.getTextOfLatestToast()));
                        assertFalse(providers[i], UserSession.INSTANCE.hasSession());
                        // A refused answer goes on to the issued one without checking navigation.
                        continue;
                    }
                    Ui.await(() -> shadowOf(login).peekNextStartedActivity() != null);
                    // The latest toast is put in the failure message to show why sign-in did not
                    // happen.
                    assertEquals(providers[i] + ": " + ShadowToast.getTextOfLatestToast(), MainActivity.class.getName(),
                            shadowOf(login).getNextStartedActivity().getComponent().getClassName());
                }
            }
        } finally {
            backend().setCaptcha("none");
        }
    }
}
