/*
 * Barcode driver built on the AIDC library. The constructor requests an AidcManager
 * asynchronously; when it arrives, the callback creates and configures a BarcodeReader. resume
 * claims the reader and pause releases it. A resume can come before the reader exists, so
 * bcnullFlag records it and the creation callback replays it. Decoded barcodes reach
 * ScanService.onScan on the activity's UI thread, and destroy detaches the listeners and closes
 * both the reader and the manager.
 */
package kz.dalmelia.databaseutils.hardware.hw;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.honeywell.aidc.AidcManager;
import com.honeywell.aidc.BarcodeFailureEvent;
import com.honeywell.aidc.BarcodeReadEvent;
import com.honeywell.aidc.BarcodeReader;
import com.honeywell.aidc.ScannerUnavailableException;
import com.honeywell.aidc.TriggerStateChangeEvent;
import com.honeywell.aidc.UnsupportedPropertyException;

import java.util.HashMap;
import java.util.Map;

import kz.dalmelia.databaseutils.hardware.ScanDriver;
import kz.dalmelia.databaseutils.hardware.ScanService;

public class HWScanDriver extends ScanDriver implements BarcodeReader.BarcodeListener, BarcodeReader.TriggerListener {
    private AidcManager manager;
    private BarcodeReader barcodeReader;

    public HWScanDriver(Context ctx, Activity avt, ScanService srv) {
        super(ctx, avt, srv);
        // The lambda runs once the manager is ready. Until then manager and barcodeReader are
        // null, which is why resume, pause and destroy all check for null.
        AidcManager.create(ctx, aidcManager -> {
            manager = aidcManager;
            barcodeReader = manager.createBarcodeReader();
            initBarcodeReader();
            // Example: ScanService.startScanner calls resume before creation finishes, so the flag
            // is set. Here the reader now exists, so resume claims it and the flag is cleared.
            if (bcnullFlag) {
                resume();
                bcnullFlag = false;
            }
        });
    }

    @Override
    public void init() {
    }

    @Override
    public void start() {
    }

    /**
     * Records a resume requested while barcodeReader is null. A pause before creation clears it,
     * so the creation callback then leaves the reader unclaimed.
     */
    private boolean bcnullFlag = false;

    @Override
    public void resume() {
        if (barcodeReader != null) {
            try {
                // A failed claim is reported through onError rather than thrown, so
                // ScanService.startScanner still marks the scanner as started.
                barcodeReader.claim();
            } catch (ScannerUnavailableException e) {
                e.printStackTrace();
                onError("Scanner unavailable");
            }
        } else {
            bcnullFlag = true;
        }
    }

    @Override
    public void pause() {
        if (barcodeReader != null) {
            barcodeReader.release();
        } else bcnullFlag = false;
    }

    @Override
    public void destroy() {
        // The listeners are removed before close and the reader is set to null, so a later resume
        // or pause takes the null path.
        if (barcodeReader != null) {
            barcodeReader.removeBarcodeListener(this);
            barcodeReader.removeTriggerListener(this);
            barcodeReader.close();
            barcodeReader = null;
        }
        if (manager != null) {
            manager.close();
        }
    }

    private void initBarcodeReader() {
        if (barcodeReader != null) {
            // register bar code event listener
            barcodeReader.addBarcodeListener(this);

            // set the trigger mode to auto control
            try {
                // A rejected trigger mode only reports an error; the rest of the setup still runs.
                barcodeReader.setProperty("TRIG_CONTROL_MODE", "autoControl");
            } catch (UnsupportedPropertyException e) {
                onError("Failed to apply properties");
            }
            // register trigger state change listener
            barcodeReader.addTriggerListener(this);

            Map<String, Object> properties = new HashMap<>();
            // Set Symbologies On/Off
            properties.put("DEC_CODE128_ENABLED", true);
            properties.put("DEC_GS1_128_ENABLED", true);
            properties.put("DEC_QR_ENABLED", true);
            properties.put("DEC_CODE39_ENABLED", true);
            properties.put("DEC_DATAMATRIX_ENABLED", true);
            properties.put("DEC_UPCA_ENABLE", true);
            properties.put("DEC_EAN13_ENABLED", true);
            properties.put("DEC_EAN13_CHECK_DIGIT_TRANSMIT", true);
            properties.put("DEC_EAN8_CHECK_DIGIT_TRANSMIT", true);
            properties.put("DEC_AZTEC_ENABLED", false);
            properties.put("DEC_CODABAR_ENABLED", false);
            properties.put("DEC_I25_ENABLED", false);
            properties.put("DEC_PDF417_ENABLED", false);

            // Set Max Code 39 barcode length
            properties.put("DEC_CODE39_MAX_LENGTH", 10);
            // Turn on decode window mode
            properties.put("DEC_WINDOW_MODE", true);
            // Enable bad read notification
            properties.put("NTF_BAD_READ_ENABLED", true);
            // Apply the settings
            barcodeReader.setProperties(properties);

        }
    }

    @Override
    public void onBarcodeEvent(BarcodeReadEvent barcodeReadEvent) {
        // getBarcodeData is called inside the posted lambda on the UI thread. The activity comes
        // from ScanService.setListener and must be set by then.
        mScanService.getActivity().runOnUiThread(() -> onScan(barcodeReadEvent.getBarcodeData()));
    }

    /**
     * Failed reads and trigger changes are ignored, so this driver reports no error for a bad
     * read.
     */
    @Override
    public void onFailureEvent(BarcodeFailureEvent barcodeFailureEvent) {
    }

    @Override
    public void onTriggerEvent(TriggerStateChangeEvent triggerStateChangeEvent) {
    }

    public class ScanReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // barcode delivered by the scanner broadcast
            String code = intent.getStringExtra("barcode");
            // The barcode extra goes straight to onScan, on whatever thread delivers the
            // broadcast, without the UI-thread posting used by onBarcodeEvent.
            onScan(code);
        }
    }
}
