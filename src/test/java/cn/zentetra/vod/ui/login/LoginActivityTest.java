/*
 * Drives LoginActivity against the test backend for password login, the agreement gate, SMS code
 * login and the device limit. Before each test the cached auth settings on App and the stored
 * tokens are cleared, so open() waits for the page to fetch both settings again. After each test,
 * code login is switched off in the backend again, because one test turns it on. A login counts as
 * successful when the next started activity is MainActivity, a session exists and the
 * login-success toast is showing.
 */
package cn.zentetra.vod.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.google.gson.JsonPrimitive;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import api.VodApi;
import app.session.ServiceLocator;

import app.session.DeviceLimitCache;
import app.session.UserSession;
import cn.zentetra.vod.App;
import cn.zentetra.vod.R;
import cn.zentetra.vod.MainActivity;
import testing.BackendTest;
import testing.NewUser;
import testing.Shell;
import testing.Ui;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends BackendTest {

    @Before
    public void freshSettings() {
        App.authRegisterSetting = null;
        App.authLoginCapabilities = null;
        UserSession.INSTANCE.clearTokens();
    }

    @After
    public void restore() {
        backend().setRegisterSetting("codeLoginEnabled", new JsonPrimitive(false));
    }

    private LoginActivity open() {
        LoginActivity activity = Shell.login();
        // Both settings were cleared in freshSettings; waiting for the page's requests to fill
        // them keeps the test from typing into a form that is not yet set up.
        Ui.await(() -> App.authLoginCapabilities != null && App.authRegisterSetting != null);
        return activity;
    }


    private static void type(LoginActivity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static void assertSignedInTo(LoginActivity a) {
        // Peeking waits without taking the intent from the queue; the next call then takes it. The
        // latest toast goes into the failure message to show why no screen followed.
        Ui.await(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertNotNull("no screen after login: " + ShadowToast.getTextOfLatestToast(), next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(UserSession.INSTANCE.hasSession());
        assertEquals(a.getString(R.string.login_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void passwordLoginSignsInAndKeepsTheDeviceLimit() {
        LoginActivity a = open();
        type(a, R.id.et_login_e1, "demo");
        type(a, R.id.et_login_e2, "demo123");
        Ui.tap(a.findViewById(R.id.cb_login_agreement));
        Ui.tap(a.findViewById(R.id.btn_login));
        assertSignedInTo(a);
        // The device-limit cache is filled after login, hence the wait. The test expects the kick
        // policy oldest and at least one current device.
        Ui.await(() -> "oldest".equals(DeviceLimitCache.INSTANCE.load().getKickPolicy()));
        assertTrue(DeviceLimitCache.INSTANCE.load().getCurrentDevices() >= 1);
    }

    @Test
    public void agreementGateStopsLoginAndWrongPasswordIsShown() {
        LoginActivity a = open();
        type(a, R.id.et_login_e1, "demo");
        type(a, R.id.et_login_e2, "wrong-password");
        Ui.tap(a.findViewById(R.id.btn_login));
        // One idle of the main looper lets the tap's response post its toast before the toast is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        String gate = ShadowToast.getTextOfLatestToast();
        assertNotNull("no agreement prompt", gate);
        assertFalse(UserSession.INSTANCE.hasSession());

        Ui.tap(a.findViewById(R.id.cb_login_agreement));
        Ui.tap(a.findViewById(R.id.btn_login));
        // The gate's text is kept so the wait ends only once a new toast, the wrong-password
        // answer, replaces it.
        Ui.await(() -> !gate.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("密码错误，请重试", ShadowToast.getTextOfLatestToast());
        assertFalse(UserSession.INSTANCE.hasSession());
    }

    @Test
    public void smsCodeLoginStartsTheResendCountdownAndSignsIn() {
        // Code login is switched on before open() so the page fetches the setting with it enabled;
        // restore() switches it off again.
        backend().setRegisterSetting("codeLoginEnabled", new JsonPrimitive(true));
        LoginActivity a = open();
        Ui.tap(a.findViewById(R.id.tv_switch_login_mode));
        type(a, R.id.et_login_e1, "13800000000");
        Ui.tap(a.findViewById(R.id.cb_login_agreement));
        CountDownButton send = a.findViewById(R.id.tv_send_sms_code);
        Ui.tap(send);
        Ui.await(() -> "验证码已发送".equals(ShadowToast.getTextOfLatestToast()));
        // Right after the code is sent, the button must be counting down and disabled.
        assertTrue("no resend countdown", send.isCounting());
        assertFalse(send.isEnabled());
        // The code is read from the backend's record of codes sent to that number, and then typed
        // as the user would.
        String code = backend().lastVerificationCode("13800000000");
        assertNotNull(ShadowToast.getTextOfLatestToast(), code);
        type(a, R.id.et_login_code, code);
        Ui.tap(a.findViewById(R.id.btn_login));
        assertSignedInTo(a);
    }

    @Test
    public void sessionEndedByTheDeviceLimitShowsTheDeviceLimitNotice() {
        // The same account signs in three more times under other device ids, through the API and
        // not the UI. The Mine tab's next request must then end the session with an AlertDialog
        // whose message starts with 登录设备已达上限.
        String name = NewUser.signUp("limit");
        MainActivity main = Shell.main();
        for (int i = 1; i <= 3; i++) { // three other devices sign in to the same account
            Map<String, Object> body = new HashMap<>();
            body.put("username", name);
            body.put("password", "pass1234");
            body.put("deviceId", "other-" + i);
            ServiceLocator.INSTANCE.createJsonService(VodApi.class).loginByPassword(body).blockingFirst();
        }
        Ui.tap(main.getTabView(MainActivity.TAB_MINE));
        Ui.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage()).startsWith("登录设备已达上限"));
        assertFalse(UserSession.INSTANCE.hasSession());
    }
}
