package cn.zentetra.vod.ui.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.hpplay.sdk.source.api.LelinkSourceSDK;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.config.StartSettings;
import cn.zentetra.vod.R;
import cn.zentetra.vod.bean.VodBean;

/** Job 20: the cast screen lists the receivers found and casts the episode to the one tapped. */
@RunWith(RobolectricTestRunner.class)
public class LeboCastTest {

    @Test
    public void tapFoundReceiverCastsEpisode() {
        StartSettings.castEnabled = true;
        LelinkSourceSDK.getInstance().addDevice(new LelinkServiceInfo("Living room TV", "192.168.1.20"));
        VodBean vod = new VodBean();
        vod.setVodId(101);
        vod.setVodName("Movie");
        Application app = RuntimeEnvironment.getApplication();
        LeboCastActivity.start(app, vod, 0, 0, "http://127.0.0.1/v.m3u8", "Movie E1");
        Intent started = shadowOf(app).getNextStartedActivity();
        LeboCastActivity activity = Robolectric.buildActivity(LeboCastActivity.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView devices = activity.findViewById(R.id.rv_devices);
        devices.measure(0, 0);
        devices.layout(0, 0, 1080, 1920);
        assertEquals(1, devices.getAdapter().getItemCount());
        View row = devices.getLayoutManager().findViewByPosition(0);
        assertEquals("Living room TV", ((TextView) row.findViewById(R.id.tv_device_name)).getText().toString());
        row.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(LelinkSourceSDK.getInstance().getRequests().toString(),
                LelinkSourceSDK.getInstance().getRequests().toString().contains("play type=102 name=Movie E1 url=http://127.0.0.1/v.m3u8"));
    }
}
