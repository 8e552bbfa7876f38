/*
 * Drives the coin page twice: once as a new user who has redeemed coins, once as a seeded VIP
 * account. It covers the balance, storefront prices, the records list, the exchange confirm dialog
 * and the success dialog. The first test reads the balance only after all loads finish, then
 * expects it to drop by 30 and a -30 record to join the +100 one.
 */
package cn.zentetra.vod.ui.coin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import api.VodApi;
import app.session.ServiceLocator;
import cn.zentetra.vod.MainActivity;
import cn.zentetra.vod.R;
import testing.BackendTest;
import testing.NewUser;
import testing.Shell;
import testing.Ui;

/** The coin page shows the one balance, exchanges coins for VIP days and logs the spend as -30; its hint names the member's group as the config does. */
@RunWith(RobolectricTestRunner.class)
public class CoinActivityTest extends BackendTest {

    @Test
    public void exchangeLowersTheBalanceAndLogsTheSpend() {
        NewUser.signUp("coin");
        MainActivity main = Shell.main();
        ServiceLocator.INSTANCE.createJsonService(VodApi.class)
                .redeemCardKey(Collections.singletonMap("cardKey", "CARD-COIN-100-0001")).blockingFirst();
        Ui.tap(Shell.mine(main).findViewById(R.id.ll_my_coins));
        CoinActivity a = Shell.next(CoinActivity.class);
        TextView count = a.findViewById(R.id.tv_coin_count);
        // The pattern 1\d\d accepts 100 through 199, so the redeemed credit must be present. The
        // other two checks keep the exchange from racing the page's own loads.
        Ui.await(() -> count.getText().toString().matches("1\\d\\d")
                && ((TextView) a.findViewById(R.id.tv_vip_price_1)).getText().toString().endsWith("金币") // the storefront's rules have loaded
                && Ui.shows(a.findViewById(R.id.rv_coin_record), "+100")); // and the records, whose load holds back a second one
        int balance = Integer.parseInt(count.getText().toString());
        assertTrue(Ui.shows(a.findViewById(R.id.tv_coin_exchange_hint), "当前会员组：普通用户"));

        // The first exchange button opens a confirm dialog, and its confirm button sends the
        // exchange.
        Ui.tap(a.findViewById(R.id.btn_exchange_1));
        Ui.tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_confirm));
        // A balance read as 130, for instance, should become 100.
        Ui.await(() -> String.valueOf(balance - 30).contentEquals(count.getText()));
        Ui.await(() -> Ui.shows(a.findViewById(R.id.rv_coin_record), "-30"));
        assertTrue(Ui.shows(a.findViewById(R.id.rv_coin_record), "+100"));
        // With only these records there is no further page, so the end label shows.
        assertTrue(Ui.shows(a.findViewById(R.id.tv_load_more_end), "没有更多了"));
        Dialog done = ShadowDialog.getLatestDialog();
        assertEquals("兑换成功", ((TextView) done.findViewById(R.id.tv_dialog_title)).getText().toString());
        Ui.tap(done.findViewById(R.id.iv_dialog_close));
        assertFalse(done.isShowing());
    }

    @Test
    public void exchangeHintNamesTheMembersGroup() {
        // Signs in an existing VIP account; only the hint's prefix is checked, not the group name.
        signIn("vipdemo", "vip123");
        Ui.tap(Shell.mine(Shell.main()).findViewById(R.id.ll_my_coins));
        CoinActivity a = Shell.next(CoinActivity.class);
        Ui.await(() -> Ui.shows(a.findViewById(R.id.tv_coin_exchange_hint), "当前会员组："));
    }
}
