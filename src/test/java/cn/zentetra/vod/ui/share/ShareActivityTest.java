package cn.zentetra.vod.ui.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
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
    public void posterShowsQrCodeAndInviteCode() throws InterruptedException {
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

        // Saving the poster asks storage access (utilcode's STORAGE group), then writes the poster image
        // off the main thread. (Sharing it next goes through the device's media store, which the host lacks.)
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File pictures = a.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        Ui.tap(a.findViewById(R.id.ivInviteFriend));
        long end = System.currentTimeMillis() + 5000;
        while (pictures.list() == null || pictures.list().length == 0) {
            assertTrue("poster saved", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        assertTrue(pictures.list()[0].startsWith("share_"));
    }
}
