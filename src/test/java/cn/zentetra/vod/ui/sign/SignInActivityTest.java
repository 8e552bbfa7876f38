package cn.zentetra.vod.ui.sign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import cn.zentetra.vod.R;
import testing.Ui;
import testing.BackendTest;
import testing.NewUser;

/** Job 32: weekly sign-in. */
@RunWith(RobolectricTestRunner.class)
public class SignInActivityTest extends BackendTest {

    @Test
    public void signingInShowsRewardAndMarksTodaySigned() {
        NewUser.signUp("sign");
        SignInActivity a = Robolectric.buildActivity(SignInActivity.class).setup().get();
        Button sign = a.findViewById(R.id.btn_sign);
        Ui.await(() -> a.getString(R.string.sign_in_now).equals(sign.getText().toString()));

        sign.performClick();
        Ui.await(() -> a.getString(R.string.sign_today_done).equals(sign.getText().toString()));
        assertFalse(sign.isEnabled());
        assertEquals(a.getString(R.string.continuous_sign_in_days_fmt, 1),
                ((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_continue_days)).getText().toString());
    }
}
