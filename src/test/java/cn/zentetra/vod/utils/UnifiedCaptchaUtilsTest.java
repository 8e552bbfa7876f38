package cn.zentetra.vod.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import java.util.concurrent.atomic.AtomicReference;

import org.robolectric.shadows.ShadowToast;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.login.CaptchaBodyKt;
import app.session.UserSession;
import cn.zentetra.vod.App;
import cn.zentetra.vod.MainActivity;
import cn.zentetra.vod.R;
import cn.zentetra.vod.ui.login.BuiltinCaptchaActivity;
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
        shadowOf(host).clearNextStartedActivities();
        AtomicReference<String> ticket = new AtomicReference<>();
        new UnifiedCaptchaUtils(host).verifyCaptcha("login", t -> {
            ticket.set(t);
            return Unit.INSTANCE;
        }, () -> Unit.INSTANCE);
        Ui.await(() -> ticket.get() != null);
        assertEquals("", ticket.get());
        assertNull("no captcha screen is opened", shadowOf(host).getNextStartedActivity());
    }

    /** Taps log-in, answers the captcha screen it opens and hands the answer back as the system does. */
    private static void logInThroughCaptcha(LoginActivity login, boolean rightValue) {
        Ui.tap(login.findViewById(R.id.btn_login));
        Intent asked = Ui.awaitStarted();
        assertEquals(BuiltinCaptchaActivity.class.getName(), asked.getComponent().getClassName());
        BuiltinCaptchaActivity c = Robolectric.buildActivity(BuiltinCaptchaActivity.class, asked).setup().get();
        TextView tip = c.findViewById(R.id.tv_tip);
        Ui.await(() -> "点击图片可刷新".contentEquals(tip.getText()));
        assertNotNull("no captcha image", ((ImageView) c.findViewById(R.id.iv_captcha)).getDrawable());
        String code = backend().lastCaptchaCode();
        ((EditText) c.findViewById(R.id.et_captcha_value)).setText(rightValue ? code : code.replace(code.charAt(0), code.charAt(0) == '9' ? '0' : '9'));
        Ui.tap(c.findViewById(R.id.btn_confirm));
        assertTrue(c.isFinishing());
        shadowOf(login).receiveResult(asked, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
    }

    @Test
    public void builtinCaptchaGuardsPasswordLoginWrongValueRefusedRightOnePasses() {
        backend().setBuiltinCaptcha(true);
        try {
            App.authLoginCapabilities = null;
            LoginActivity login = Shell.login();
            Ui.await(() -> App.authLoginCapabilities != null);
            ((EditText) login.findViewById(R.id.et_login_e1)).setText("demo");
            ((EditText) login.findViewById(R.id.et_login_e2)).setText("demo123");
            Ui.tap(login.findViewById(R.id.cb_login_agreement));

            // The captcha screen shows its title above the image and confirm button; its back arrow cancels.
            Ui.tap(login.findViewById(R.id.btn_login));
            Intent asked = Ui.awaitStarted();
            BuiltinCaptchaActivity back = Robolectric.buildActivity(BuiltinCaptchaActivity.class, asked).setup().get();
            int[] title = new int[2], confirm = new int[2];
            back.findViewById(R.id.tv_title).getLocationOnScreen(title);
            back.findViewById(R.id.btn_confirm).getLocationOnScreen(confirm);
            assertTrue(title[1] < confirm[1]);
            Ui.tap(back.findViewById(R.id.iv_back));
            assertEquals(Activity.RESULT_CANCELED, shadowOf(back).getResultCode());
            shadowOf(login).receiveResult(asked, Activity.RESULT_CANCELED, null);

            logInThroughCaptcha(login, false);
            Ui.await(() -> "验证失败，请重试".equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(UserSession.INSTANCE.hasSession());

            logInThroughCaptcha(login, true);
            Ui.await(() -> shadowOf(login).peekNextStartedActivity() != null);
            assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
            assertTrue(UserSession.INSTANCE.hasSession());
        } finally {
            backend().setBuiltinCaptcha(false);
        }
    }

    /** The page's script reports a passed puzzle to its "Android" bridge; the ticket comes back as the log-in body reads it. */
    @Test
    public void tencentCaptchaHandsBackTheTicketAsTheLoginReadsIt() throws Exception {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), TencentCaptchaActivity.class)
                .putExtra(TencentCaptchaActivity.EXTRA_SCENE, "login").putExtra(TencentCaptchaActivity.EXTRA_APP_ID, "190000000");
        TencentCaptchaActivity a = Robolectric.buildActivity(TencentCaptchaActivity.class, start).setup().get();
        WebView page = (WebView) ((ViewGroup) a.findViewById(R.id.container)).getChildAt(0);
        Object bridge = shadowOf(page).getJavascriptInterface("Android");
        Method passed = bridge.getClass().getMethod("onSuccess", String.class, String.class);
        passed.setAccessible(true);
        passed.invoke(bridge, "tk-1", "rs-1");
        Ui.await(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Map<String, Object> body = new HashMap<>();
        CaptchaBodyKt.addCaptchaFields(body, shadowOf(a).getResultIntent().getStringExtra(TencentCaptchaActivity.EXTRA_VERIFY_TICKET));
        assertEquals("tencent-official", body.get("captchaProvider"));
        assertTrue(String.valueOf(body.get("captchaId")).startsWith("vt_"));
    }
}
