package cn.zentetra.vod.ui.growth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.zentetra.vod.R;
import testing.Await;
import testing.BackendTest;

/** Job 32: growth level page from the user's profile. */
@RunWith(RobolectricTestRunner.class)
public class GrowthActivityTest extends BackendTest {

    @Test
    public void showsProfileGrowthAndMemberExpiry() {
        signIn("vipdemo", "vip123");
        GrowthActivity a = Robolectric.buildActivity(GrowthActivity.class).setup().get();
        TextView name = a.findViewById(R.id.tv_username);
        Await.until("profile", () -> "vipdemo".equals(name.getText().toString()));
        assertEquals(a.getString(R.string.current_growth_fmt, 0),
                ((TextView) a.findViewById(R.id.tv_current_growth)).getText().toString());
        String expire = ((TextView) a.findViewById(R.id.tv_member_expire)).getText().toString();
        assertTrue(expire, !expire.equals(a.getString(R.string.regular_user)));
    }
}
