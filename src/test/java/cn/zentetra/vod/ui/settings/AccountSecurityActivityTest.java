package cn.zentetra.vod.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.zentetra.vod.R;
import cn.zentetra.vod.ui.login.PasswordManagementActivity;
import testing.BackendTest;
import testing.Ui;

@RunWith(RobolectricTestRunner.class)
public class AccountSecurityActivityTest extends BackendTest {

    @Test
    public void showsBindingsAndDevicesAndOpensPasswordChange() {
        signIn("demo", "demo123");
        AccountSecurityActivity a = Robolectric.buildActivity(AccountSecurityActivity.class).setup().get();
        TextView email = a.findViewById(R.id.tv_email_status);
        TextView phone = a.findViewById(R.id.tv_phone_status);
        TextView devices = a.findViewById(R.id.tv_device_count);
        Ui.await(() -> email.getText().toString().contains("@") && devices.getText().toString().contains("台设备"));
        assertTrue(email.getText().toString(), email.getText().toString().endsWith("@example.com"));
        assertTrue(phone.getText().toString(), phone.getText().toString().startsWith("138"));
        assertTrue(devices.getText().toString(), devices.getText().toString().matches("[1-9]\\d*台设备/3"));

        a.findViewById(R.id.rl_password).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(PasswordManagementActivity.class.getName(), next.getComponent().getClassName());
    }
}
