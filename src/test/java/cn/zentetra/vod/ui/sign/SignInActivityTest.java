/*
 * Runs a weekly sign-in for a new user who the backend marks as signed in on the two previous
 * days. The test first checks that both Mine entries, sign-in and points, lead to the sign-in
 * screen. It then signs in through the button, checks that the button turns done and disabled, and
 * checks the streak shown in the dialog. Finally it claims the reward offered on the first rule
 * row.
 */
package cn.zentetra.vod.ui.sign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import cn.zentetra.vod.MainActivity;
import cn.zentetra.vod.R;
import testing.BackendTest;
import testing.NewUser;
import testing.Shell;
import testing.Ui;

/** Weekly sign-in from Mine (签到 and the points entry); the third day in a row offers the 3-day reward, which can be claimed. */
@RunWith(RobolectricTestRunner.class)
public class SignInActivityTest extends BackendTest {

    @Test
    public void signingInShowsRewardAndTheWeeklyRewardCanBeClaimed() {
        String user = NewUser.signUp("sign");
        MainActivity main = Shell.main();
        // Two earlier days plus today's sign-in gives the streak of 2 + 1 = 3 that the dialog is
        // expected to show.
        backend().signInEarlierDays(user, 2);
        Ui.tap(Shell.mine(main).findViewById(R.id.tv_user_sign));
        // The sign-in entry is checked only by the class of the intent it starts; the points
        // entry's screen is the one built and used for the rest of the test.
        assertEquals(SignInActivity.class.getName(), Ui.awaitStarted().getComponent().getClassName());
        Ui.tap(main.findViewById(R.id.ll_my_points));
        SignInActivity a = Shell.next(SignInActivity.class);
        Button sign = a.findViewById(R.id.btn_sign);
        // The button text depends on the loaded sign-in status, so the tap waits until the button
        // offers to sign in now.
        Ui.await(() -> a.getString(R.string.sign_in_now).equals(sign.getText().toString()));

        Ui.tap(sign);
        Ui.await(() -> a.getString(R.string.sign_today_done).equals(sign.getText().toString()));
        assertFalse(sign.isEnabled());
        assertEquals(a.getString(R.string.continuous_sign_in_days_fmt, 3),
                ((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_continue_days)).getText().toString());

        RecyclerView rules = a.findViewById(R.id.rv_sign_rules);
        // The rule rows bind asynchronously, so the test waits until the first row exists and its
        // claim button has become visible after the sign-in.
        Ui.await(() -> rules.getChildCount() > 0 && rules.getChildAt(0).findViewById(R.id.btn_claim_reward).getVisibility() == View.VISIBLE);
        Ui.tap(rules.getChildAt(0).findViewById(R.id.btn_claim_reward));
        Ui.await(() -> Ui.shows(rules.getChildAt(0), a.getString(R.string.claimed)));
    }
}
