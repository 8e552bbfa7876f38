package cn.zentetra.vod.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.session.UserSession;
import cn.zentetra.vod.App;
import cn.zentetra.vod.MainActivity;
import testing.BackendTest;
import testing.Ui;

@RunWith(RobolectricTestRunner.class)
public class RegisterAndResetTest extends BackendTest {


    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static void register(String email, String password) {
        App.authRegisterSetting = null;
        RegisterActivity a = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        Ui.await(() -> App.authRegisterSetting != null);
        type(a, cn.zentetra.vod.R.id.et_phone, email);
        type(a, cn.zentetra.vod.R.id.et_password, password);
        type(a, cn.zentetra.vod.R.id.et_repassword, password);
        a.findViewById(cn.zentetra.vod.R.id.btn_register).performClick();
        Ui.await(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertNotNull("not registered: " + ShadowToast.getTextOfLatestToast(), next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void registerSignsTheNewAccountIn() {
        UserSession.INSTANCE.clearTokens();
        register("newcomer@example.com", "secret12");
        assertTrue(UserSession.INSTANCE.hasSession());
        assertNotNull(signIn("newcomer@example.com", "secret12").getAccessTokenValue());
    }

    @Test
    public void forgotPasswordResetsWithTheMailedCode() {
        register("forgetful@example.com", "first123");
        ForgotPasswordActivity a = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
        type(a, cn.zentetra.vod.R.id.et_phone, "forgetful@example.com");
        Ui.await(() -> a.findViewById(cn.zentetra.vod.R.id.ll_verify_row).isShown());
        a.findViewById(cn.zentetra.vod.R.id.tv_send).performClick();
        Ui.await(() -> backend().lastVerificationCode("forgetful@example.com") != null);
        String code = backend().lastVerificationCode("forgetful@example.com");
        assertNotNull(ShadowToast.getTextOfLatestToast(), code);
        type(a, cn.zentetra.vod.R.id.et_verify, code);
        type(a, cn.zentetra.vod.R.id.et_password, "second456");
        type(a, cn.zentetra.vod.R.id.et_repassword, "second456");
        a.findViewById(cn.zentetra.vod.R.id.btn_reset).performClick();
        Ui.await(a::isFinishing);
        assertEquals("重置成功", ShadowToast.getTextOfLatestToast());
        assertNotNull(signIn("forgetful@example.com", "second456").getAccessTokenValue());
    }
}
