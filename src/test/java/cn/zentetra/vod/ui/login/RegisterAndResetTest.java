/*
 * Covers e-mail registration, password reset and the built-in captcha on the register and
 * forgot-password screens. register() switches on e-mail verification in the backend and clears
 * App's cached register setting, so the login page fetches the setting again; restore() switches
 * verification off after each test. Mailed codes are read from the backend's record, and each
 * outcome is confirmed by signing in with the password the user set.
 */
package cn.zentetra.vod.ui.login;

import static cn.zentetra.vod.utils.UnifiedCaptchaUtilsTest.answerCaptcha;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.google.gson.JsonPrimitive;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.session.UserSession;
import cn.zentetra.vod.App;
import cn.zentetra.vod.MainActivity;
import cn.zentetra.vod.R;
import testing.BackendTest;
import testing.Shell;
import testing.Ui;

@RunWith(RobolectricTestRunner.class)
public class RegisterAndResetTest extends BackendTest {

    @After
    public void restore() {
        backend().setRegisterSetting("emailRegisterVerifyEnabled", new JsonPrimitive(false));
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Login screen, then 注册: the e-mail address, the mailed code, the password twice. */
    private static void register(String email, String password) {
        // Verification is switched on and the cached setting cleared before the login page opens,
        // so the page loads the setting with verification enabled.
        backend().setRegisterSetting("emailRegisterVerifyEnabled", new JsonPrimitive(true));
        App.authRegisterSetting = null;
        LoginActivity login = Shell.login();
        Ui.await(() -> App.authRegisterSetting != null);
        RegisterActivity a = Shell.tapOpens(login, R.id.tv_to_register, RegisterActivity.class);
        type(a, R.id.et_phone, email);
        // The code row is waited for after the address is typed, since tv_send sits in that row.
        Ui.await(() -> a.findViewById(R.id.ll_verify_row).isShown());
        Ui.tap(a.findViewById(R.id.tv_send));
        Ui.await(() -> backend().lastVerificationCode(email) != null);
        type(a, R.id.et_verify, backend().lastVerificationCode(email));
        type(a, R.id.et_password, password);
        type(a, R.id.et_repassword, password);
        Ui.tap(a.findViewById(R.id.btn_register));
        // Success is the next started activity being MainActivity; the latest toast goes into the
        // failure message.
        Ui.await(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertNotNull("not registered: " + ShadowToast.getTextOfLatestToast(), next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void registerWithTheMailedCodeSignsTheNewAccountIn() {
        String email = "newcomer" + System.nanoTime() + "@example.com";
        register(email, "secret12");
        assertTrue(UserSession.INSTANCE.hasSession());
        assertNotNull(signIn(email, "secret12").getAccessTokenValue());
    }

    @Test
    public void forgotPasswordResetsWithTheMailedCode() {
        String email = "forgetful" + System.nanoTime() + "@example.com";
        register(email, "first123");
        // The registration code is kept so the wait ends only when a new code for the same address
        // is recorded by the reset request.
        String registerCode = backend().lastVerificationCode(email);
        ForgotPasswordActivity a = Shell.tapOpens(Shell.login(), R.id.tv_footer_forgot, ForgotPasswordActivity.class);
        type(a, R.id.et_phone, email);
        Ui.await(() -> a.findViewById(R.id.ll_verify_row).isShown());
        Ui.tap(a.findViewById(R.id.tv_send));
        Ui.await(() -> !registerCode.equals(backend().lastVerificationCode(email)));
        type(a, R.id.et_verify, backend().lastVerificationCode(email));
        type(a, R.id.et_password, "second456");
        type(a, R.id.et_repassword, "second456");
        Ui.tap(a.findViewById(R.id.btn_reset));
        Ui.await(a::isFinishing);
        assertEquals("重置成功", ShadowToast.getTextOfLatestToast());
        assertNotNull(signIn(email, "second456").getAccessTokenValue());
    }

    /** With the built-in captcha on, register and reset go through only with the value its image shows (the user retypes the password after a miss). */
    @Test
    public void aWrongBuiltinCaptchaValueNeitherRegistersNorResets() {
        String email = "captcha" + System.nanoTime() + "@example.com";
        // The captcha is switched on inside try and always switched off in finally, so later tests
        // do not see it enabled.
        backend().setBuiltinCaptcha(true);
        try {
            App.authRegisterSetting = null;
            LoginActivity login = Shell.login();
            Ui.await(() -> App.authRegisterSetting != null);
            RegisterActivity r = Shell.tapOpens(login, R.id.tv_to_register, RegisterActivity.class);
            type(r, R.id.et_phone, email);
            // The first pass answers the captcha wrongly with a throwaway password, and the second
            // answers it correctly with the real one; only the second may go through, which the
            // sign-in with first123 confirms.
            for (String password : new String[]{"wrong111", "first123"}) {
                type(r, R.id.et_password, password);
                type(r, R.id.et_repassword, password);
                answerCaptcha(r, R.id.btn_register, password.equals("first123"));
            }
            Ui.await(() -> shadowOf(r).peekNextStartedActivity() != null);
            backend().setBuiltinCaptcha(false); // the check signs in without the captcha screen
            assertNotNull(signIn(email, "first123").getAccessTokenValue());
            backend().setBuiltinCaptcha(true);

            ForgotPasswordActivity f = Shell.tapOpens(Shell.login(), R.id.tv_footer_forgot, ForgotPasswordActivity.class);
            type(f, R.id.et_phone, email);
            Ui.await(() -> f.findViewById(R.id.ll_verify_row).isShown());
            // Sending the reset code also asks for the captcha, answered correctly here so that a
            // code is mailed.
            answerCaptcha(f, R.id.tv_send, true);
            Ui.await(() -> backend().lastVerificationCode(email) != null);
            type(f, R.id.et_verify, backend().lastVerificationCode(email));
            // As with registration, only the pass with the correct captcha answer may reset the
            // password.
            for (String password : new String[]{"wrong222", "second456"}) {
                type(f, R.id.et_password, password);
                type(f, R.id.et_repassword, password);
                answerCaptcha(f, R.id.btn_reset, password.equals("second456"));
            }
            Ui.await(f::isFinishing);
        } finally {
            backend().setBuiltinCaptcha(false);
        }
        // The sign-in runs after the finally block has switched the captcha off, and only the
        // password from the correctly answered pass must work.
        assertNotNull(signIn(email, "second456").getAccessTokenValue());
    }
}
