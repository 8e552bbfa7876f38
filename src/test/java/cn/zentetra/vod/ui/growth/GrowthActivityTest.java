package cn.zentetra.vod.ui.growth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.zentetra.vod.MainActivity;
import cn.zentetra.vod.R;
import testing.BackendTest;
import testing.Shell;
import testing.Ui;

/** Job 32: a member's level badge on Mine opens the growth page, with the user's name and one bar per level. */
@RunWith(RobolectricTestRunner.class)
public class GrowthActivityTest extends BackendTest {

    @Test
    public void levelBadgeOpensGrowthLevels() {
        signIn("vipdemo", "vip123");
        MainActivity main = Shell.main();
        Shell.mine(main);
        Ui.await(() -> main.findViewById(R.id.iv_user_level).isShown());
        Ui.tap(main.findViewById(R.id.iv_user_level));
        GrowthActivity a = Shell.next(GrowthActivity.class);
        TextView name = a.findViewById(R.id.tv_username);
        Ui.await(() -> "会员用户".contentEquals(name.getText()));

        ViewGroup chart = a.findViewById(R.id.ll_level_chart);
        assertEquals(2, chart.getChildCount());
        assertTrue(chart.getChildAt(1).findViewById(R.id.v_level_bar).getHeight() > 0);
    }
}
