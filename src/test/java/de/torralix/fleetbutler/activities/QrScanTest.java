/*
 * Renders a QR code for a fixed text into a bitmap, films it with the simulated camera and
 * launches the camera screen in QR-scan mode with the camera permission granted. It then idles the
 * app until the screen finishes and checks that it returned RESULT_OK with the very same text
 * under the scanned-code extra.
 */
package de.torralix.fleetbutler.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.torralix.fleetbutler.AppDriver;
import devices.SimulatedCamera;

/**
 * The QR scanner (job 23, job 36): the camera films a QR code, the app's camera screen reads it
 * through CameraX's image analysis and hands its text back the way the dashboard and the booking
 * actions read it.
 */
@RunWith(RobolectricTestRunner.class)
public class QrScanTest {

    @Test
    public void scansTheCodeInFrontOfTheCamera() throws Exception {
        String code = "https://app.example.com/qr/3f9c2a";
        BitMatrix matrix = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 300, 300);
        Bitmap picture = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        // Each set cell of the matrix becomes a black pixel and each unset one a white pixel, so
        // pixel (x, y) mirrors cell (x, y) over all 300 by 300 pixels.
        for (int x = 0; x < 300; x++) {
            for (int y = 0; y < 300; y++) {
                picture.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        // The picture is filmed before the screen starts, so the first frames it analyses already
        // show the code.
        SimulatedCamera.film(picture);
        // Granted before launch, so the screen finds the permission already held when it starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageCaptureActivity.class)
                .putExtra(ImageCaptureActivity.ARGUMENT_FEATURE_QR_CODE_SCAN, true);
        ImageCaptureActivity screen = AppDriver.launch(ImageCaptureActivity.class, intent);
        // At most 250 idle rounds: a screen that never reads the code ends the loop and fails at
        // the assertTrue below instead of hanging the test.
        for (int i = 0; i < 250 && !screen.isFinishing(); i++) {
            AppDriver.idle();
        }
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The whole string is compared, so a partial or altered read fails.
        assertEquals(code, shadowOf(screen).getResultIntent().getStringExtra(ImageCaptureActivity.ARGUMENT_SCANNED_QR_CODE));
    }
}
