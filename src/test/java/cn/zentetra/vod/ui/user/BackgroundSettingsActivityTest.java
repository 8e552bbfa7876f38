package cn.zentetra.vod.ui.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import api.VodApi;
import app.session.ServiceLocator;
import cn.zentetra.vod.R;
import testing.BackendTest;
import testing.Ui;

@RunWith(RobolectricTestRunner.class)
public class BackgroundSettingsActivityTest extends BackendTest {

    @Test
    public void pickingAFreeBackgroundSetsItOnTheAccount() {
        signIn("vipdemo", "vip123");
        BackgroundSettingsActivity a = Robolectric.buildActivity(BackgroundSettingsActivity.class).setup().get();
        RecyclerView list = a.findViewById(R.id.rv_backgrounds);
        Ui.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        RecyclerView.ViewHolder star = list.findViewHolderForAdapterPosition(1);
        assertNotNull(star);
        assertEquals("星空", ((TextView) star.itemView.findViewById(R.id.tv_bg_name)).getText().toString());
        star.itemView.findViewById(R.id.btn_bg_action).performClick();

        TextView current = a.findViewById(R.id.tv_current_bg_name);
        Ui.await(() -> "星空".contentEquals(current.getText()));
        assertEquals("星空", current.getText().toString());
        assertEquals(2, ServiceLocator.INSTANCE.createJsonService(VodApi.class).getUserBackgrounds()
                .blockingFirst().getData().getCurrent().getBgId());
    }
}
