package cn.zentetra.vod.ui.user;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.zentetra.vod.MainActivity;
import cn.zentetra.vod.R;
import testing.BackendTest;
import testing.Ui;

@RunWith(RobolectricTestRunner.class)
public class UserFragmentTest extends BackendTest {

    @Test
    public void mineTabShowsTheSignedInAccount() {
        signIn("demo", "demo123");
        Intent open = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("open_tab", MainActivity.TAB_MINE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        TextView name = main.findViewById(R.id.tv_user_name);
        Ui.await(() -> "演示用户".contentEquals(name.getText()));
        assertEquals("演示用户", name.getText().toString());
        assertEquals(View.VISIBLE, name.getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.tvLogin).getVisibility());
    }
}
