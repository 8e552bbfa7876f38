package cn.zentetra.vod.ui.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import api.VodApi;
import app.session.ServiceLocator;
import cn.zentetra.vod.R;
import testing.Ui;
import testing.BackendTest;

/** Job 37: share poster with a QR code of the user's invite link and the invite code. */
@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest extends BackendTest {

    @Test
    public void posterShowsQrCodeAndInviteCode() {
        signIn("vipdemo", "vip123");
        ShareActivity a = Robolectric.buildActivity(ShareActivity.class).setup().get();
        ImageView qr = a.findViewById(R.id.ivQrcode);
        Ui.await(() -> qr.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) qr.getDrawable()).getBitmap() != null);

        Map<String, Object> info = ServiceLocator.INSTANCE.createJsonService(VodApi.class)
                .getInviteShareInfo().blockingFirst().getData();
        String url = String.valueOf(info.get("invite_url"));
        assertTrue(url, url.contains("="));
        assertEquals(url.substring(url.indexOf('=') + 1), ((TextView) a.findViewById(R.id.tvSharecode)).getText().toString());
    }
}
