/*
 * Runs a one-shot camera barcode scan and reports the result through a static listener. onCreate
 * either starts the scan directly or asks for camera permission and starts it once permission is
 * granted. The library's capture screen returns through onActivityResult, which finishes this
 * activity and passes the text or a cancellation to the listener.
 */
package kz.dalmelia.databaseutils.hardware.qr;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

public class QRActivity extends AppCompatActivity {
    /**
     * Matched in onRequestPermissionsResult to recognise the answer to this activity's own camera
     * request.
     */
    private static final int PERMISSION_REQUEST_CAMERA = 1;
    /**
     * Static and shared by every instance; it must be set before launching, and when it is null
     * results are dropped, though the cancel toast still shows.
     */
    static QRCodeListener qrListener;

    public static void setQRCodeListener(QRCodeListener qrListener) {
        QRActivity.qrListener = qrListener;
    }

    public interface QRCodeListener {
        void onQRCode(String code);

        void onQRError(String error);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Below API 23 camera permission is granted at install time, so the scan starts at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},
                        PERMISSION_REQUEST_CAMERA);
            } else {
                initQRCodeScanner();
            }
        } else {
            initQRCodeScanner();
        }
    }

    private void initQRCodeScanner() {
        IntentIntegrator integrator = new IntentIntegrator(this)
                .setCaptureActivity(CaptureActivityPortrait.class);
        integrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
        integrator.setBeepEnabled(true);
        // Leaving orientation unlocked lets the capture screen rotate with the device.
        integrator.setOrientationLocked(false);
        integrator.setPrompt("Scan a QR code");
        integrator.initiateScan();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_CAMERA) {
            // An empty grantResults, as when the request is interrupted, is treated like a denial
            // and closes the activity.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                initQRCodeScanner();
            } else {
                Toast.makeText(this, "Camera permission is required", Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // parseActivityResult returns null for request codes that the integrator did not start,
        // and those are passed to super.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null) {
            // finish() only schedules closing, so the listener calls below still run.
            finish();
            // Null contents means the user left the capture screen without a barcode.
            if (result.getContents() == null) {
                Toast.makeText(this, "Scan cancelled", Toast.LENGTH_LONG).show();
                if (qrListener != null) {
                    qrListener.onQRError("Scan cancelled");
                }
            } else {
                if (qrListener != null) {
                    qrListener.onQRCode(result.getContents());
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
