package cn.zentetra.vod.ui.coin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import cn.zentetra.vod.R;
import testing.Await;
import testing.BackendTest;

/** Job 31: coin balance, coin log, exchanging coins for VIP time. */
@RunWith(RobolectricTestRunner.class)
public class CoinActivityTest extends BackendTest {

    @Test
    public void exchangeCoinsForVipLowersBalanceAndLogsIt() {
        signIn("vipdemo", "vip123");
        CoinActivity a = Robolectric.buildActivity(CoinActivity.class).setup().get();
        TextView count = a.findViewById(R.id.tv_coin_count);
        Await.until("balance", () -> count.getText().toString().matches("\\d+"));
        int balance = Integer.parseInt(count.getText().toString());
        Await.until("exchange rules", () -> a.findViewById(R.id.btn_exchange_1).isEnabled()
                && a.findViewById(R.id.card_exchange_1).isShown());

        a.findViewById(R.id.btn_exchange_1).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.btn_dialog_confirm).performClick();

        Await.until("new balance", () -> String.valueOf(balance - 30).equals(count.getText().toString()));
        RecyclerView log = a.findViewById(R.id.rv_coin_record);
        Await.until("coin log", () -> log.getAdapter().getItemCount() > 0);
        Dialog done = ShadowDialog.getLatestDialog();
        assertTrue(done.isShowing());
        assertEquals("兑换成功", ((TextView) done.findViewById(R.id.tv_dialog_title)).getText().toString());
    }
}
