/*
 * Connects a barcode scanner through the EMDK library and turns its reads into onScan calls. The
 * constructor asks EMDK to open, which finishes later in onOpened, so the manager fields stay null
 * until then. initBarcodeManager and then initScanner run from onOpened, resume and start, and
 * each returns quietly while the data they need is still null. Once the scanner is enabled,
 * onStatus starts a new hardware-trigger read each time it goes idle, and onData forwards the
 * results; pause tears the scanner down and releases the barcode feature.
 */
package kz.dalmelia.databaseutils.hardware.zebra;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.symbol.emdk.EMDKManager;
import com.symbol.emdk.barcode.BarcodeManager;
import com.symbol.emdk.barcode.ScanDataCollection;
import com.symbol.emdk.barcode.Scanner;
import com.symbol.emdk.barcode.ScannerException;
import com.symbol.emdk.barcode.ScannerInfo;
import com.symbol.emdk.barcode.ScannerResults;
import com.symbol.emdk.barcode.StatusData;

import java.util.ArrayList;
import java.util.List;

import kz.dalmelia.databaseutils.hardware.ScanDriver;
import kz.dalmelia.databaseutils.hardware.ScanService;

public class ZBR_ScanDriver extends ScanDriver implements Scanner.DataListener, EMDKManager.EMDKListener, Scanner.StatusListener, BarcodeManager.ScannerConnectionListener {
    /**
     * Set in the constructor before init runs, because init passes it to EMDK.
     */
    Context context;
    public ZBR_ScanDriver(Context context_, Activity activity_, ScanService srv_) {
        super(context_, activity_, srv_);
        context = context_;
        init();
    }

    @Override
    public void init() {
        // The listener passed here is this driver, so the opened manager arrives later through
        // onOpened; the call's status message is only logged.
        Log.d("SCN", EMDKManager.getEMDKManager(context,  this).getExtendedStatusMessage());
        // Recreated on each init call.
        deviceList = new ArrayList<ScannerInfo>();
    }

    @Override
    public void resume() {
        Log.d("SCN", "RESUME");
        // The barcode manager must come before the scanner because initScanner reads it. Both
        // calls do nothing until EMDK has opened; onOpened makes up for them.
        initBarcodeManager();
        initScanner();
    }

    @Override
    public void pause() {
        Log.d("SCN", "PAUSE");
        // The scanner goes first because it was obtained from the barcode manager whose feature is
        // released next.
        deInitScanner();
        deInitBarcodeManager();
    }

    @Override
    public void destroy() {
        // Releases the whole EMDK manager when present; does nothing if EMDK never opened.
        if (emdkManager != null) {
            emdkManager.release();
        }
    }

    @Override
    public void start() {
        Log.d("SCN", "START");
        initBarcodeManager();
        initScanner();
    }

    private List<ScannerInfo> deviceList = null;
    private int scannerIndex = 0;
    BarcodeManager barcodeManager;
    EMDKManager emdkManager;
    Scanner scanner;

    @Override
    public void onData(ScanDataCollection scanDataCollection)
    {
        // Failed or null collections are dropped; a successful one can carry several reads, each
        // passed on in the order the collection lists them.
        if ((scanDataCollection != null) && (scanDataCollection.getResult() == ScannerResults.SUCCESS))
        {
            for (ScanDataCollection.ScanData scn: scanDataCollection.getScanData()) {
                onScan(scn.getData());
            }
        }
    }

    @Override
    public void onOpened(EMDKManager emdkManager)
    {
        this.emdkManager = emdkManager;
        // EMDK opens after the screen has resumed, so the scanner is created here too.
        initBarcodeManager();
        initScanner();
    }

    @Override
    public void onClosed()
    {
        // The null check and the reset to null keep a repeated close from releasing twice, and
        // make the init methods return early until EMDK opens again.
        if (this.emdkManager != null) {
            this.emdkManager.release();
            this.emdkManager = null;
        }
    }

    @Override
    public void onStatus(StatusData statusData)
    {
        // Only IDLE is handled; other states leave the scanner as it is.
        StatusData.ScannerStates status = statusData.getState();
        switch (status) {
            case IDLE:
                // Re-arm the hardware trigger read whenever the scanner becomes idle
                scanner.triggerType = Scanner.TriggerType.HARD;
                // Checked so that an idle report arriving while a read is queued doesn't start a
                // second one; a failed read is only logged and waits for the next idle report.
                if (!scanner.isReadPending()) {
                    try {
                        scanner.read();
                    } catch (ScannerException e) {
                        Log.d("SCN", e.getMessage());
                    }
                }
                break;
            default:
                break;
        }
    }

    private void initBarcodeManager(){
        // Returns early before EMDK opens; onOpened calls it again later.
        if (emdkManager == null) {
            return;
        }
        barcodeManager = (BarcodeManager) emdkManager.getInstance(EMDKManager.FEATURE_TYPE.BARCODE);
        if (barcodeManager != null) {
            barcodeManager.addConnectionListener(this);
        }
    }

    private void deInitBarcodeManager(){
        if (emdkManager != null) {
            emdkManager.release(EMDKManager.FEATURE_TYPE.BARCODE);
        }
    }

    /**
     * Guarded by the null check, so the repeated calls from onOpened, resume and start create one
     * scanner and add each listener once.
     */
    private void initScanner() {

        if (scanner == null) {
            if(barcodeManager != null)
                scanner = barcodeManager.getDevice(BarcodeManager.DeviceIdentifier.DEFAULT);
            if (scanner != null) {
                scanner.addDataListener(this);
                scanner.addStatusListener(this);
                try {
                    // If enabling fails, deInitScanner releases the half-built scanner and sets it
                    // back to null, so a later call tries again from scratch.
                    scanner.enable();
                } catch (ScannerException e) {
                    deInitScanner();
                }
            }
        }
    }

    private void deInitScanner() {
        if (scanner != null) {
            // Each step has its own try, so a failure in one still lets the remaining steps run.
            try {
                scanner.disable();
            } catch (Exception e) {
            }
            try {
                scanner.removeDataListener(this);
                scanner.removeStatusListener(this);
            } catch (Exception e) {
            }
            try {
                scanner.release();
            } catch (Exception e) {
            }
            // Cleared last so that initScanner sees no scanner and builds a fresh one.
            scanner = null;
        }
    }

    @Override
    public void onConnectionChange(ScannerInfo scannerInfo, BarcodeManager.ConnectionState connectionState) {
    }


}
