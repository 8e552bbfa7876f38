package cn.zentetra.vod.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.zentetra.vod.R;
import cn.zentetra.vod.ui.login.BuiltinCaptchaActivity;
import cn.zentetra.vod.ui.login.ForgotPasswordActivity;
import kotlin.Unit;
import testing.BackendTest;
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

    @Test
    public void builtinCaptchaReturnsTheServersIdWithTheTypedValue() throws Exception {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), BuiltinCaptchaActivity.class)
                .putExtra(BuiltinCaptchaActivity.EXTRA_SCENE, "login");
        BuiltinCaptchaActivity a = Robolectric.buildActivity(BuiltinCaptchaActivity.class, start).setup().get();
        Ui.await(() -> !"加载中...".contentEquals(((android.widget.TextView) a.findViewById(R.id.tv_tip)).getText()));
        ((EditText) a.findViewById(R.id.et_captcha_value)).setText("ab12");
        a.findViewById(R.id.btn_confirm).performClick();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        JSONObject json = new JSONObject(shadowOf(a).getResultIntent().getStringExtra(BuiltinCaptchaActivity.EXTRA_BUILTIN_TICKET));
        assertEquals("builtin", json.getString("captchaProvider"));
        assertTrue(json.getString("captchaId").startsWith("cap_"));
        assertEquals("ab12", json.getString("captchaValue"));
        assertFalse(json.getString("scene").isEmpty());
    }
}
