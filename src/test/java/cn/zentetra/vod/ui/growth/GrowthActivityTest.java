package cn.zentetra.vod.ui.growth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import api.VodApi;
import app.session.ServiceLocator;
import cn.zentetra.vod.MainActivity;
import cn.zentetra.vod.R;
import testing.BackendTest;
import testing.NewUser;
import testing.Shell;
import testing.Ui;

/** A member's level badge on Mine opens the growth page, with the user's name, one bar per level and the growth log to its end. */
@RunWith(RobolectricTestRunner.class)
public class GrowthActivityTest extends BackendTest {

    @Test
    public void levelBadgeOpensGrowthLevels() {
        String user = NewUser.signUp("growth");
        String order = ServiceLocator.INSTANCE.createJsonService(VodApi.class)
                .createPayOrder(Collections.singletonMap("packageId", 1)).blockingFirst().getData().getOrderNo();
        assertTrue(backend().markOrderPaid(order)); // a member, with the package's growth as the log's one row
        MainActivity main = Shell.main();
        Shell.mine(main);
        Ui.await(() -> main.findViewById(R.id.iv_user_level).isShown());
        Ui.tap(main.findViewById(R.id.iv_user_level));
        GrowthActivity a = Shell.next(GrowthActivity.class);
        TextView name = a.findViewById(R.id.tv_username);
        Ui.await(() -> user.contentEquals(name.getText()));

        ViewGroup chart = a.findViewById(R.id.ll_level_chart);
        assertEquals(2, chart.getChildCount());
        assertTrue(chart.getChildAt(1).findViewById(R.id.v_level_bar).getHeight() > 0);
        TextView end = a.findViewById(R.id.tv_load_more_end);
        Ui.await(() -> end.isShown() && "没有更多了".contentEquals(end.getText()));
    }
}
