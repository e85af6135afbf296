/*
 * Barcode driver built on the scanner module of the HDMS library. The constructor opens the module
 * at once, resume registers a decode callback, pause removes it, and destroy closes the module.
 * Decoded data arrives in a Bundle under the scandata key and is posted to the UI thread of the
 * activity that ScanService currently holds.
 */
package kz.dalmelia.databaseutils.hardware.htt;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.hyatta.hdms.HDMSManager;
import com.hyatta.hdms.scanner.ScanManager;
import com.hyatta.scanner.IDecodeCallback;

import kz.dalmelia.databaseutils.hardware.ScanDriver;
import kz.dalmelia.databaseutils.hardware.ScanService;

public class HTTScanDriver extends ScanDriver {
    private ScanManager mScanManager;
    Context context;

    public HTTScanDriver(Context ctx, Activity avt, ScanService srv) {
        super(ctx, avt, srv);
        context = ctx;
        init();
    }

    @Override
    public void init() {
        mScanManager = (ScanManager) HDMSManager.getInstance().getModuleManager(HDMSManager.MODULE_TYPE.SCANNER);
        mScanManager.open();
        mScanManager.setDecodeMode(0);
    }

    @Override
    public void start() {
    }

    /**
     * Kept in a field so that pause can remove the same instance that resume added.
     */
    private IDecodeCallback callback = new IDecodeCallback.Stub() {
        @Override
        public void onDecodeComplete(Bundle data) throws RemoteException {
            final String barcode = data.getString("scandata");

            Log.d("scanlog", "barcode = " + barcode
                    + "  length = " + data.getInt("length")
                    + "   type = " + data.getInt("barcode_type"));

            // getActivity returns the activity last passed to ScanService.setListener, so
            // setListener must have run before the first decode.
            mScanService.getActivity().runOnUiThread(() -> onScan(barcode));
        }
    };

    @Override
    public void resume() {
        mScanManager.addDecodeCallback(callback);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.android.scanner.broadcast");
    }

    @Override
    public void pause() {
        mScanManager.removeDecodeCallback(callback);
    }

    @Override
    public void destroy() {
        mScanManager.close();
    }

    /**
     * Reads the same scandata, length and barcode_type extras as the callback, taken here from a
     * broadcast carrying the scanner action.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.android.scanner.broadcast")) {
                final String barcode = intent.getStringExtra("scandata");

                Log.d("scanlog", "barcode = " + barcode
                        + "  length = " + intent.getIntExtra("length", 0)
                        + "   type = " + intent.getIntExtra("barcode_type", 0));

                mScanService.getActivity().runOnUiThread(() -> onScan(barcode));
            }
        }
    };
}
