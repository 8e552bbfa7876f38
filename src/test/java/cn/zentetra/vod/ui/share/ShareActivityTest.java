package cn.zentetra.vod.ui.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import api.VodApi;
import app.session.ServiceLocator;
import cn.zentetra.vod.R;
import testing.Ui;
import testing.BackendTest;

/** Share poster with a QR code of the user's invite link and the invite code. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the saved poster is decoded again for the media store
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

        // Saving the poster asks storage access (utilcode's STORAGE group), saves the poster and shares it
        // through the device's media store (here Robolectric's content resolver, given a stream to write to).
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(a.getContentResolver()).setNextDatabaseIdForInserts(1);
        shadowOf(a.getContentResolver()).registerOutputStream(
                Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), new ByteArrayOutputStream());
        Ui.tap(a.findViewById(R.id.ivInviteFriend));
        Intent share = Ui.awaitStarted();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertTrue(a.getExternalFilesDir(Environment.DIRECTORY_PICTURES).list()[0].startsWith("share_"));
    }
}
