/*
 * Tests the account-security screens against the test backend, which keeps each verification code
 * it sends and switches its captcha modes. Private helpers sign up users, bind a phone through the
 * API, open the screen, bind an email on screen and locate the QQ row in the third-party list. The
 * tests combine these helpers with the backend's stored codes to change a password by phone or
 * email code, bind and rebind an email, and log out other devices. Others apply for and withdraw
 * account deletion, send a deletion code with a captcha answer, and bind or refuse a QQ account.
 * Tests that switch captcha mode restore it in a finally block.
 */
package cn.zentetra.vod.ui.settings;

import static cn.zentetra.vod.utils.UnifiedCaptchaUtilsTest.answerCaptcha;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import api.VodApi;
import app.session.ServiceLocator;
import app.session.UserSession;
import cn.zentetra.vod.R;
import cn.zentetra.vod.bean.LoginData;
import cn.zentetra.vod.ui.login.BindEmailActivity;
import cn.zentetra.vod.ui.login.ChangePasswordByEmailActivity;
import cn.zentetra.vod.ui.login.ChangePasswordByPhoneActivity;
import cn.zentetra.vod.ui.login.LoginActivity;
import cn.zentetra.vod.ui.login.PasswordManagementActivity;
import testing.BackendTest;
import testing.Shell;
import testing.NewUser;
import testing.ThirdParty;
import testing.Ui;

@RunWith(RobolectricTestRunner.class)
public class AccountSecurityActivityTest extends BackendTest {

    /** A new account with a phone bound through the app's own binding calls; returns the phone. */
    private static String newUserWithPhone(String prefix) {
        NewUser.signUp(prefix);
        // The suffix is nanoTime modulo 10^8, zero-padded to eight digits, so a nanoTime ending in
        // 12345678 gives 13912345678. Successive calls make clashes between tests unlikely.
        String phone = "139" + String.format("%08d", System.nanoTime() % 100000000L);
        VodApi api = ServiceLocator.INSTANCE.createJsonService(VodApi.class);
        Map<String, Object> body = new HashMap<>();
        body.put("mobile", phone);
        // The send call gets a copy, so adding the code key to body for the bind call does not
        // touch the map already passed.
        api.sendBindMobileCode(new HashMap<>(body)).blockingFirst();
        // The code is whatever the backend last issued for this number, so it is read only after
        // the send has completed.
        body.put("code", backend().lastVerificationCode(phone));
        assertTrue(api.bindMobile(body).blockingFirst().isSuccess());
        return phone;
    }

    /** Mine tab, then 设置, then 账号与安全. */
    private static AccountSecurityActivity openAccountSecurity() {
        SettingsActivity settings = Shell.tapOpens(Shell.mine(Shell.main()), R.id.llSettings, SettingsActivity.class);
        return Shell.tapOpens(settings, R.id.rl_account_security, AccountSecurityActivity.class);
    }

    @Test
    public void passwordChangedWithACodeSentToTheBoundPhone() {
        String phone = newUserWithPhone("security");
        AccountSecurityActivity a = openAccountSecurity();
        TextView phoneStatus = a.findViewById(R.id.tv_phone_status);
        TextView devices = a.findViewById(R.id.tv_device_count);
        // The masked phone and the device count load separately, so the wait covers both.
        Ui.await(() -> phoneStatus.getText().toString().startsWith("139") && devices.getText().toString().contains("台设备"));
        // The count must be a positive integer without a leading zero followed by 台设备/3. For
        // example, 1台设备/3 passes and 0台设备/3 fails.
        assertTrue(devices.getText().toString(), devices.getText().toString().matches("[1-9]\\d*台设备/3"));

        PasswordManagementActivity manage = Shell.tapOpens(a, R.id.rl_password, PasswordManagementActivity.class);
        ChangePasswordByPhoneActivity change = Shell.tapOpens(manage, R.id.ll_change_by_phone, ChangePasswordByPhoneActivity.class);
        TextView sentTo = change.findViewById(R.id.tv_phone_info);
        // Only the last four digits of the bound phone are looked for, not the whole number.
        Ui.await(() -> sentTo.getText().toString().contains(phone.substring(phone.length() - 4)));
        Ui.tap(change.findViewById(R.id.tv_send_code));
        // Waits both for a code on the backend and for the send button to turn disabled, so the
        // code read next comes from this tap's request.
        Ui.await(() -> backend().lastVerificationCode(phone) != null && !backend().lastVerificationCode(phone).isEmpty()
                && !change.findViewById(R.id.tv_send_code).isEnabled());
        ((EditText) change.findViewById(R.id.et_sms_code)).setText(backend().lastVerificationCode(phone));
        ((EditText) change.findViewById(R.id.et_new_password)).setText("changed88");
        ((EditText) change.findViewById(R.id.et_confirm_password)).setText("changed88");
        Ui.tap(change.findViewById(R.id.btn_change));

        Shell.next(LoginActivity.class); // a changed password sends the user to log in again
        // The local session must be gone, and the new password must then sign in with the phone
        // number as the account name.
        assertFalse(UserSession.INSTANCE.hasSession());
        assertNotNull(signIn(phone, "changed88").getAccessTokenValue());
    }

    /** On the bind-email screen: types the address, taps 获取验证码, types the code sent there and binds. */
    private static void bindEmailOnScreen(BindEmailActivity b, String email) {
        ((EditText) b.findViewById(R.id.et_email)).setText(email);
        Ui.tap(b.findViewById(R.id.tv_send_code));
        // The disabled send button marks the request as handled before the code is read from the
        // backend.
        Ui.await(() -> !b.findViewById(R.id.tv_send_code).isEnabled());
        ((EditText) b.findViewById(R.id.et_email_code)).setText(backend().lastVerificationCode(email));
        Ui.tap(b.findViewById(R.id.btn_bind));
        // Binding counts as done when the screen finishes.
        Ui.await(b::isFinishing);
    }

    @Test
    public void emailBoundWithItsCodeThenPasswordChangedByACodeSentThere() {
        NewUser.signUp("email");
        // nanoTime keeps each run's address distinct from addresses already bound on the same
        // backend.
        String email = "m" + System.nanoTime() + "@example.com";
        AccountSecurityActivity a = openAccountSecurity();
        bindEmailOnScreen(Shell.tapOpens(a, R.id.rl_email, BindEmailActivity.class), email);

        PasswordManagementActivity manage = Shell.tapOpens(a, R.id.rl_password, PasswordManagementActivity.class);
        ChangePasswordByEmailActivity change = Shell.tapOpens(manage, R.id.ll_change_by_email, ChangePasswordByEmailActivity.class);
        // The email line must be shown before a code is requested.
        Ui.await(() -> change.findViewById(R.id.tv_email_info).isShown());
        Ui.tap(change.findViewById(R.id.tv_send_code));
        Ui.await(() -> !change.findViewById(R.id.tv_send_code).isEnabled());
        ((EditText) change.findViewById(R.id.et_email_code)).setText(backend().lastVerificationCode(email));
        ((EditText) change.findViewById(R.id.et_new_password)).setText("changed88");
        ((EditText) change.findViewById(R.id.et_confirm_password)).setText("changed88");
        Ui.tap(change.findViewById(R.id.btn_change));

        Shell.next(LoginActivity.class);
        // Signing in with the email as the account name checks both the binding and the new
        // password.
        assertNotNull(signIn(email, "changed88").getAccessTokenValue());
    }

    @Test
    public void bindEmailCodeIsSentOnceTheBuiltinCaptchaIsAnswered() {
        NewUser.signUp("captcha");
        String email = "c" + System.nanoTime() + "@example.com";
        AccountSecurityActivity a = openAccountSecurity();
        // Switched on only after the screen opens, and switched off in finally so later tests
        // start with it off even if this one fails.
        backend().setBuiltinCaptcha(true);
        try {
            BindEmailActivity b = Shell.tapOpens(a, R.id.rl_email, BindEmailActivity.class);
            ((EditText) b.findViewById(R.id.et_email)).setText(email);
            // Robolectric keeps started intents in a queue, so the earlier start would otherwise
            // still sit ahead of anything the captcha step starts.
            shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities(); // the storage permission asked on the way
            answerCaptcha(b, R.id.tv_send_code, true);
            // Success here is only that a code was issued for the address.
            Ui.await(() -> backend().lastVerificationCode(email) != null);
        } finally {
            backend().setBuiltinCaptcha(false);
        }
    }

    @Test
    public void boundEmailChangedAfterACodeSentToTheOldOne() {
        NewUser.signUp("rebind");
        String old = "o" + System.nanoTime() + "@example.com";
        String next = "n" + System.nanoTime() + "@example.com";
        AccountSecurityActivity a = openAccountSecurity();
        bindEmailOnScreen(Shell.tapOpens(a, R.id.rl_email, BindEmailActivity.class), old);

        BindEmailActivity change = Shell.tapOpens(a, R.id.rl_email, BindEmailActivity.class);
        Ui.await(() -> Ui.shows(change.findViewById(R.id.tv_current_email), "当前绑定"));
        Ui.settle(); // the screen loads the bind status twice at start
        // The change takes two steps: a code sent to the old address unlocks a second run of the
        // bind flow on the same screen.
        Ui.tap(change.findViewById(R.id.btn_start_change));
        Ui.tap(change.findViewById(R.id.tv_send_old_code));
        Ui.await(() -> !change.findViewById(R.id.tv_send_old_code).isEnabled());
        ((EditText) change.findViewById(R.id.et_old_email_code)).setText(backend().lastVerificationCode(old));
        Ui.tap(change.findViewById(R.id.btn_next_step));
        bindEmailOnScreen(change, next);
        // pass1234 is the password also used below to log a signed-up account in from a second
        // device.
        assertNotNull(signIn(next, "pass1234").getAccessTokenValue());
    }

    @Test
    public void logOutAllDevicesEndsTheOtherDevicesAndKeepsThisOne() {
        String name = NewUser.signUp("devices");
        Map<String, Object> elsewhere = new HashMap<>();
        elsewhere.put("username", name);
        elsewhere.put("password", "pass1234");
        // A distinct deviceId makes this login count as a second device for the same account.
        elsewhere.put("deviceId", "another-phone");
        VodApi api = ServiceLocator.INSTANCE.createJsonService(VodApi.class);
        // The other device's token is kept so the test can later check the backend no longer knows
        // it.
        String otherToken = api.loginByPassword(elsewhere).blockingFirst().getData().getAccessTokenValue();

        DeviceManagementActivity d = Shell.tapOpens(openAccountSecurity(), R.id.rl_device, DeviceManagementActivity.class);
        TextView stats = d.findViewById(R.id.tv_device_stats);
        // Waits for two bound devices, this app and the API login, before logging the others out.
        Ui.await(() -> stats.getText().toString().startsWith("已绑定 2"));
        Ui.tap(d.findViewById(R.id.btn_logout_all));
        // Confirms in the platform AlertDialog that the logout button opens.
        Ui.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        Ui.await(() -> "已退出其它设备".equals(ShadowToast.getTextOfLatestToast()));

        assertNull("the other device is still signed in", backend().accounts.byAccessToken(otherToken));
        // This device keeps its session and can still fetch the profile with it.
        assertTrue(UserSession.INSTANCE.hasSession());
        assertTrue(api.getUserProfile().blockingFirst().isSuccess());
    }

    @Test
    public void deletionCodeGoesToTheBoundPhoneAndAWithdrawnRequestReadsWithdrawn() {
        String phone = newUserWithPhone("deletion");
        AccountDeletionActivity d = Shell.tapOpens(openAccountSecurity(), R.id.rl_delete_account, AccountDeletionActivity.class);
        // The order is menu apply, proceed, then confirm in the dialog. After that the code's
        // destination is shown fixed to the bound phone.
        Ui.tap(d.findViewById(R.id.btn_menu_apply));
        Ui.tap(d.findViewById(R.id.btn_proceed));
        Ui.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        TextView sendTo = d.findViewById(R.id.tv_channel_fixed);
        Ui.await(() -> sendTo.isShown() && sendTo.getText().toString().equals("发送到：" + phone));

        Ui.tap(d.findViewById(R.id.tv_send_code));
        Ui.await(() -> backend().lastVerificationCode(phone) != null && !d.findViewById(R.id.tv_send_code).isEnabled());
        ((EditText) d.findViewById(R.id.et_code)).setText(backend().lastVerificationCode(phone));
        Ui.tap(d.findViewById(R.id.btn_apply));
        // The application is withdrawn right after it is filed, and the toast text confirms it.
        Ui.tap(d.findViewById(R.id.btn_menu_cancel));
        Ui.await(() -> "已撤回注销申请".equals(ShadowToast.getTextOfLatestToast()));

        Ui.tap(d.findViewById(R.id.btn_menu_query));
        // The query result arrives before the dialog shows, so the wait is for a showing
        // AlertDialog whose message starts with 状态：. Only then is the status checked to be 已撤回.
        Ui.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage()).startsWith("状态："));
        assertTrue(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage()).startsWith("状态：已撤回"));
    }

    /** With Geetest 3 on, the deletion code is sent for the answer to the challenge the app was issued, as the one ticket the screen sends. */
    @Test
    public void deletionCodeTakesGeetest3sAnswer() {
        newUserWithPhone("gt3deletion");
        VodApi api = ServiceLocator.INSTANCE.createJsonService(VodApi.class);
        try {
            backend().setCaptcha("geetest");
            // The challenge comes from the app's own registration call, so the answer is tied to
            // the challenge the app was issued.
            String challenge = api.geetest3Register("native", null).blockingFirst().getData().getChallenge();
            // passCaptcha returns JSON whose geetest_validate and geetest_seccode are copied next
            // to the challenge under the ticket's camelCase keys.
            JsonObject page = JsonParser.parseString(backend().passCaptcha()).getAsJsonObject();
            JsonObject ticket = new JsonObject();
            ticket.addProperty("geetestChallenge", challenge);
            ticket.addProperty("geetestValidate", page.get("geetest_validate").getAsString());
            ticket.addProperty("geetestSeccode", page.get("geetest_seccode").getAsString());
            // The ticket is passed as its JSON text in the first argument; the other two arguments
            // are null.
            assertTrue(api.sendAccountDeletionCode(ticket.toString(), null, null).blockingFirst().isSuccess());
        } finally {
            // Restores the mode whether or not the send succeeded.
            backend().setCaptcha("none");
        }
    }

    /** 第三方账号 on account security (shown once the platforms are listed). */
    private static OAuthBindActivity openThirdPartyAccounts() {
        AccountSecurityActivity a = openAccountSecurity();
        Ui.await(() -> a.findViewById(R.id.rl_oauth_third_party).isShown());
        return Shell.tapOpens(a, R.id.rl_oauth_third_party, OAuthBindActivity.class);
    }

    /** The QQ row's action (绑定 or 解绑). */
    private static TextView qqAction(OAuthBindActivity b) {
        View list = b.findViewById(R.id.rv_oauth_bind);
        Ui.await(() -> Ui.find(list, "QQ") != null);
        // The action button is found in the parent of the view showing QQ, which is the same row.
        return ((View) Ui.find(list, "QQ").getParent()).findViewById(R.id.btn_oauth_action);
    }

    @Test
    public void qqBoundOnTheConsentPageIsListedAndUnbound() throws Exception {
        NewUser.signUp("oauthbind");
        OAuthBindActivity b = openThirdPartyAccounts();
        Ui.tap(qqAction(b));
        // A fresh id on each run means this QQ account is unbound when the test starts.
        ThirdParty.agree(b, "qq" + System.nanoTime());
        Ui.await(() -> "解绑".equals(qqAction(b).getText().toString()) && "绑定成功".equals(ShadowToast.getTextOfLatestToast()));
        Ui.tap(qqAction(b));
        // This confirmation is an androidx AlertDialog, unlike the platform AlertDialogs tapped in
        // the other tests.
        Ui.tap(((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        Ui.await(() -> "绑定".equals(qqAction(b).getText().toString()) && "解绑成功".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aQqAccountBoundToOneAccountIsRefusedToAnother() throws Exception {
        String qq = "qq" + System.nanoTime();
        NewUser.signUp("oauthfirst");
        Map<String, Object> body = new HashMap<>();
        body.put("oauthType", "qq");
        // The grant for this QQ id is bound to the first account straight through the API.
        body.put("oauthCode", backend().thirdPartyGrant("qq", qq));
        assertTrue(ServiceLocator.INSTANCE.createJsonService(VodApi.class).bindOauth(body).blockingFirst().isSuccess());

        NewUser.signUp("oauthsecond");
        OAuthBindActivity b = openThirdPartyAccounts();
        Ui.tap(qqAction(b));
        ThirdParty.agree(b, qq);
        Ui.await(() -> "该QQ账号已绑定其他账号".equals(ShadowToast.getTextOfLatestToast()));
        // The refused bind leaves the row's action reading 绑定.
        assertEquals("绑定", qqAction(b).getText().toString());
    }

    @Test
    public void anAccountMadeBySigningInWithQqCannotUnbindItsOnlyWayIn() {
        // Logging out first makes the QQ login the only session, for an account with no phone or
        // email.
        UserSession.INSTANCE.logout();
        Map<String, Object> body = new HashMap<>();
        body.put("code", backend().thirdPartyGrant("qq", "qq" + System.nanoTime()));
        LoginData d = ServiceLocator.INSTANCE.createJsonService(VodApi.class).loginByQq(body).blockingFirst().getData();
        // The tokens from the QQ login are saved into the session that the screens then use.
        UserSession.INSTANCE.saveTokens(d.getAccessTokenValue(), d.getRefreshTokenValue());
        OAuthBindActivity b = openThirdPartyAccounts();
        Ui.tap(qqAction(b));
        // The unbind must be refused with this toast before any confirmation is tapped.
        Ui.await(() -> "解绑前请先绑定手机号或邮箱".equals(ShadowToast.getTextOfLatestToast()));
    }
}
