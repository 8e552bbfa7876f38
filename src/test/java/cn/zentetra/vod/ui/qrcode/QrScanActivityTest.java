/*
 * Follows a QR login from both sides. The API generates a code, a freshly signed-up user opens the
 * scanner with camera permission granted, and the scanner's own callback is invoked with the
 * code's URL. The scanner must start the confirm screen. Building that screen from the started
 * intent and pressing confirm must leave the code's status at 2 and the scanner finishing.
 */
package cn.zentetra.vod.ui.qrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.widget.Button;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import api.VodApi;
import app.session.ServiceLocator;
import cn.zentetra.vod.R;
import cn.zentetra.vod.bean.QRGenerateResp;
import testing.Ui;
import testing.BackendTest;
import testing.NewUser;

/**
 * Scan a login QR code shown elsewhere and confirm it. The camera cannot decode under
 * Robolectric, so the scanned text is handed to the app's own scan callback.
 */
@RunWith(RobolectricTestRunner.class)
public class QrScanActivityTest extends BackendTest {

    @Test
    public void scannedLoginCodeIsConfirmed() throws Exception {
        VodApi api = ServiceLocator.INSTANCE.createJsonService(VodApi.class);
        // The code is generated through the same API service before the sign-up. Its URL feeds the
        // simulated scan and its id feeds the status check at the end.
        QRGenerateResp qr = api.qrGenerate(2, "网页端", "web").blockingFirst().getData();
        NewUser.signUp("qr"); // its own account gains the web session
        // Camera permission is granted before the activity is built, so its setup runs with the
        // permission already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        QrScanActivity scan = Robolectric.buildActivity(QrScanActivity.class).setup().get();
        BarcodeView camera = ((DecoratedBarcodeView) scan.findViewById(R.id.barcode_view)).getBarcodeView();
        // BarcodeView's callback field is read by reflection to reach the callback the activity
        // registered for decoded codes.
        Field f = BarcodeView.class.getDeclaredField("callback");
        f.setAccessible(true);
        ((BarcodeCallback) f.get(camera)).barcodeResult(
                new BarcodeResult(new Result(qr.getQrcode_url(), null, null, BarcodeFormat.QR_CODE), null));
        // The callback must start the next screen within the call, since the intent is read right
        // after it with no wait.
        Intent next = shadowOf(scan).getNextStartedActivity();
        assertEquals(QrConfirmActivity.class.getName(), next.getComponent().getClassName());

        QrConfirmActivity confirm = Robolectric.buildActivity(QrConfirmActivity.class, next).setup().get();
        Button ok = confirm.findViewById(R.id.btn_confirm);
        // Tapping before the button is enabled would have no effect, so the test waits for it.
        Ui.await(ok::isEnabled);
        ok.performClick();
        Ui.await(confirm::isFinishing);
        // The status is read back through the API rather than the UI. 2 is the value expected
        // after confirmation.
        assertEquals(2, api.checkQrLoginStatus(qr.getQrcode_id()).blockingFirst().getData().getStatus());
        assertTrue(scan.isFinishing());
    }
}
