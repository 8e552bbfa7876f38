/*
 * Robolectric checks of the Mine tab against the shared backend that BackendTest points the app at
 * before each test. One test stores demo's tokens through the login API, opens MainActivity
 * straight on the Mine tab and waits for the account's display name to replace the log-in prompt.
 * The other signs up a new user, pays a VIP order outside the app and expects the tab to show the
 * membership after leaving and re-entering it.
 */
package cn.zentetra.vod.ui.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import api.VodApi;
import app.session.ServiceLocator;
import app.session.UserSession;
import cn.zentetra.vod.MainActivity;
import cn.zentetra.vod.R;
import testing.BackendTest;
import testing.NewUser;
import testing.Shell;
import testing.Ui;

@RunWith(RobolectricTestRunner.class)
public class UserFragmentTest extends BackendTest {

    @Test
    public void mineTabShowsTheSignedInAccount() {
        // Tokens are saved before the activity is built, so the Mine tab finds a session when it
        // first loads.
        signIn("demo", "demo123");
        Intent open = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("open_tab", MainActivity.TAB_MINE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        TextView name = main.findViewById(R.id.tv_user_name);
        // The profile arrives asynchronously; awaiting first keeps the asserts below from racing
        // it.
        Ui.await(() -> "演示用户".contentEquals(name.getText()));
        assertEquals("演示用户", name.getText().toString());
        assertEquals(View.VISIBLE, name.getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.tvLogin).getVisibility());
    }

    @Test
    public void mineShowsAMembershipPaidSinceTheLastVisit() {
        NewUser.signUp("minevip");
        MainActivity main = Shell.mine(Shell.main());
        Ui.await(() -> UserSession.getUserInfo() != null);
        Ui.settle(); // the tab asks for the profile on resume and again on its visible hint
        Map<String, Object> order = new HashMap<>();
        order.put("bizType", "vip");
        order.put("packageId", 1);
        // The order is created through the app's own API as the signed-up user, then marked paid
        // on the backend, so the app itself is never told of the payment.
        String orderNo = ServiceLocator.INSTANCE.createJsonService(VodApi.class).createPayOrder(order).blockingFirst().getData().getOrderNo();
        assertTrue(backend().markOrderPaid(orderNo));
        // Leaving for Home and coming back is what makes the tab fetch the profile again.
        Ui.tap(main.getTabView(MainActivity.TAB_HOME));
        Shell.mine(main);
        String vip = main.getString(R.string.vip_exclusive);
        Ui.await(() -> vip.contentEquals(((TextView) main.findViewById(R.id.tv_membership_title)).getText()));
        assertFalse(Ui.shows(main.findViewById(R.id.tv_member_expire_time), "会员已到期"));
    }
}
