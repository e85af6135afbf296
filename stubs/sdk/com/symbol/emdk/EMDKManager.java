package com.symbol.emdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.symbol.emdk.barcode.BarcodeManager;

/** Stand-in for Zebra's EMDK (no scanner device here): the called members only. */
public class EMDKManager {
    public enum FEATURE_TYPE {BARCODE}

    public interface EMDKListener {
        void onOpened(EMDKManager manager);

        void onClosed();
    }

    private BarcodeManager barcodeManager;

    public static EMDKResults getEMDKManager(Context context, EMDKListener listener) {
        // the manager arrives later, on the main thread, as the EMDK service's answer does
        new Handler(Looper.getMainLooper()).post(() -> listener.onOpened(new EMDKManager()));
        return new EMDKResults();
    }

    public Object getInstance(FEATURE_TYPE type) {
        if (barcodeManager == null)
            barcodeManager = new BarcodeManager();
        return barcodeManager;
    }

    public void release(FEATURE_TYPE type) {
        barcodeManager = null;
    }

    public void release() {
        barcodeManager = null;
    }
}
