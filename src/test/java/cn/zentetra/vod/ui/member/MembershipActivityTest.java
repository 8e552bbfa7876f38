package cn.zentetra.vod.ui.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import api.VodApi;
import app.session.ServiceLocator;
import cn.zentetra.vod.R;
import testing.Await;
import testing.BackendTest;
import testing.Views;

/** Job 30: buy VIP (order stays unpaid until the gateway marks it paid), order history, card keys. */
@RunWith(RobolectricTestRunner.class)
public class MembershipActivityTest extends BackendTest {

    @Test
    public void buyVipStaysUnpaidUntilPaidThenHistoryShowsIt() {
        signIn("demo", "demo123");
        ActivityController<MembershipActivity> c = Robolectric.buildActivity(MembershipActivity.class).setup();
        MembershipActivity a = c.get();
        Await.until("storefront packages", () -> a.packageAdapter.getSelectedPackage() != null);

        a.btnBuy.performClick();
        Await.until("order created", () -> a.pendingOrderNo != null);
        String orderNo = a.pendingOrderNo;
        assertEquals(MembershipActivity.ORDER_UNPAID, a.pendingOrderStatus);
        assertTrue(a.tvOrderStatus.getText().toString().contains(orderNo));

        // Nothing pays it: the backend still holds it unpaid.
        assertEquals(MembershipActivity.ORDER_UNPAID, ServiceLocator.INSTANCE.createJsonService(VodApi.class)
                .getPayOrderStatus(orderNo).blockingFirst().getData().getStatus());

        assertTrue(backend().markOrderPaid(orderNo));
        c.pause().resume();
        Await.until("paid status", () -> a.pendingOrderStatus == MembershipActivity.ORDER_PAID);
        assertEquals(a.getString(R.string.membership_order_status_paid, orderNo), a.tvOrderStatus.getText().toString());

        while (shadowOf(a).getNextStartedActivity() != null) {
            // the pay page opened for the order
        }
        a.findViewById(R.id.tv_order_history).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(VipOrderHistoryActivity.class.getName(), next.getComponent().getClassName());
        VipOrderHistoryActivity h = Robolectric.buildActivity(VipOrderHistoryActivity.class, next).setup().get();
        Await.until("order listed", () -> Views.showsText(h.recyclerView, orderNo));
        for (int i = 0; i < h.recyclerView.getChildCount(); i++) {
            if (Views.showsText(h.recyclerView.getChildAt(i), orderNo)) {
                TextView status = h.recyclerView.getChildAt(i).findViewById(R.id.tv_order_status_text);
                assertEquals("已支付", status.getText().toString());
            }
        }
    }

    @Test
    public void redeemCardKeyFromPayFragment() {
        signIn("demo", "demo123");
        MembershipActivity a = Robolectric.buildActivity(MembershipActivity.class).setup().get();
        Await.until("pay fragment", () -> a.findViewById(R.id.etCardPassword) != null);
        ((EditText) a.findViewById(R.id.etCardPassword)).setText("CARD-COIN-100-0001");
        a.findViewById(R.id.tvCard).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertNotNull(next);
        CardRedeemActivity r = Robolectric.buildActivity(CardRedeemActivity.class, next).setup().get();
        r.findViewById(R.id.btn_redeem).performClick();
        Await.until("redeemed", r::isFinishing);
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(r).getResultCode());

        // The same key cannot be used twice.
        CardRedeemActivity again = Robolectric.buildActivity(CardRedeemActivity.class, next).setup().get();
        again.findViewById(R.id.btn_redeem).performClick();
        Await.until("refused", () -> "卡密已被使用".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertTrue(!again.isFinishing());
    }
}
