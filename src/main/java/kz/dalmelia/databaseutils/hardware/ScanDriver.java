/*
 * Base class for barcode drivers. ScanService constructs one subclass and calls its lifecycle
 * methods, and the subclass reports results through onScan and onError. Both forward to that
 * ScanService, which filters results and delivers them to its listener.
 */
package kz.dalmelia.databaseutils.hardware;

import android.app.Activity;
import android.content.Context;

public abstract class ScanDriver {
    protected Activity mActivity;
    protected Context mContext;
    protected ScanService mScanService;

    public abstract void destroy();

    public abstract void init();

    public abstract void pause();

    public abstract void resume();

    public abstract void start();

    public ScanDriver(Context ctx, Activity avt, ScanService srv) {
        mContext = ctx;
        mActivity = avt;
        mScanService = srv;
    }

    protected void onScan(String code) {
        mScanService.onScan(code);
    }

    protected void onError(String message) {
        mScanService.onError(message);
    }

}
