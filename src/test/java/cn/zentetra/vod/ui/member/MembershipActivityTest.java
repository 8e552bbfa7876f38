/*
 * Drives the membership flow end to end against the test backend. A newly signed-up user opens the
 * membership screen from the Mine tab, picks a package other than the preselected one and buys it.
 * The test then checks through VodApi that the newest order carries that package's name and stays
 * unpaid. On the redeem screen, an empty key and an unknown key leave the user in member group 1,
 * while CARD-VIP-7-0001 moves them to group 3 and closes the screen. A second test marks the order
 * paid on the backend and waits for the screen to show the VIP status.
 */
package cn.zentetra.vod.ui.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import api.VodApi;
import app.session.ServiceLocator;
import cn.zentetra.vod.MainActivity;
import cn.zentetra.vod.R;
import testing.BackendTest;
import testing.NewUser;
import testing.Shell;
import testing.Ui;

/** From Mine, buy a chosen VIP package (the order stays unpaid), then a card key grants VIP; a bad or empty key is refused. */
@RunWith(RobolectricTestRunner.class)
public class MembershipActivityTest extends BackendTest {

    @Test
    public void orderStaysUnpaidAndCardKeyGrantsVip() {
        NewUser.signUp("vip");
        MainActivity main = Shell.main();
        Ui.tap(Shell.mine(main).findViewById(R.id.ll_join_now));
        MembershipActivity m = Shell.next(MembershipActivity.class);
        // Packages load asynchronously, and the adapter's selection is non-null only after they
        // arrive, so the selected position read next means something only after this wait.
        Ui.await(() -> m.packageAdapter.getSelectedPackage() != null);
        // If the default selection is position 0 the test taps position 1, otherwise position 0.
        // The tap therefore always changes the selection, and the name check below proves the tap
        // took effect.
        int pick = m.packageAdapter.selectedPosition == 0 ? 1 : 0; // a package other than the default one
        RecyclerView packages = m.findViewById(R.id.rv_packages);
        Ui.tap(packages.findViewHolderForAdapterPosition(pick).itemView.findViewById(R.id.layout_package));
        String chosen = m.packageAdapter.getSelectedPackage().getDisplayName();
        assertEquals(m.packageAdapter.packages.get(pick).getDisplayName(), chosen);

        Ui.tap(m.btnBuy);
        Ui.await(() -> m.pendingOrderNo != null);
        VodApi api = ServiceLocator.INSTANCE.createJsonService(VodApi.class);
        // Reads the first row of page 1 of the user's orders, so the check relies on the order
        // just placed being listed first.
        assertEquals(chosen, api.ucPayOrderList(1, 20, "vip").blockingFirst().getData().getList().get(0).getSubject());
        assertEquals(MembershipActivity.ORDER_UNPAID, m.pendingOrderStatus);
        assertEquals(MembershipActivity.ORDER_UNPAID, api.getPayOrderStatus(m.pendingOrderNo).blockingFirst().getData().getStatus());

        Ui.tap(m.findViewById(R.id.tvCard));
        CardRedeemActivity r = Shell.next(CardRedeemActivity.class);
        Ui.tap(r.findViewById(R.id.btn_redeem));
        // With the field still empty, the tap must be refused with the prompt string.
        assertEquals(r.getString(R.string.please_input_card_key), ShadowToast.getTextOfLatestToast());
        ((EditText) r.findViewById(R.id.et_card_key)).setText("CARD-NOT-A-KEY");
        Ui.tap(r.findViewById(R.id.btn_redeem));
        Ui.await(() -> "卡密不存在".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(r.isFinishing());
        // An unknown key must neither close the screen nor change the group: 1 here against 3
        // after the valid key below.
        assertEquals(1L, api.getUserProfile().blockingFirst().getData().getMemberGroupId());

        ((EditText) r.findViewById(R.id.et_card_key)).setText("CARD-VIP-7-0001");
        Ui.tap(r.findViewById(R.id.btn_redeem));
        Ui.await(r::isFinishing);
        assertEquals(3L, api.getUserProfile().blockingFirst().getData().getMemberGroupId());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("VIP会员7天"));
    }

    @Test
    public void paidOrderShowsTheVipStatus() {
        NewUser.signUp("paid");
        Ui.tap(Shell.mine(Shell.main()).findViewById(R.id.ll_join_now));
        MembershipActivity m = Shell.next(MembershipActivity.class);
        Ui.await(() -> m.packageAdapter.getSelectedPackage() != null);
        Ui.tap(m.btnBuy);
        Ui.await(() -> m.pendingOrderNo != null);
        // Payment is settled on the backend side only, so the screen has to pick up the new status
        // without any further tap.
        assertTrue(backend().markOrderPaid(m.pendingOrderNo));
        String vip = m.getString(R.string.membership_status_vip);
        Ui.await(() -> vip.contentEquals(m.tvVipStatus.getText()));
    }
}
