/*
 * Static front for the barcode scanner. init creates one instance, whose constructor picks a
 * ScanDriver by brand or model and falls back to QR_ScanDriver. Drivers report codes back through
 * onScan, which applies the optional length and digit restrictions and the READ_FAIL check before
 * passing the result to the current listener. scannerStarted tracks whether the driver has been
 * resumed, so startScanner and stopScanner pair up. setListener, startScanner and startScan all
 * need init to have run first.
 */
package kz.dalmelia.databaseutils.hardware;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import kz.dalmelia.databaseutils.R;
import kz.dalmelia.databaseutils.hardware.htt.HTTScanDriver;
import kz.dalmelia.databaseutils.hardware.hw.HWScanDriver;
import kz.dalmelia.databaseutils.hardware.pm.PM_ScanDriver;
import kz.dalmelia.databaseutils.hardware.qr.QR_ScanDriver;
import kz.dalmelia.databaseutils.hardware.ur.UR_ScanDriver;
import kz.dalmelia.databaseutils.hardware.zebra.ZBR_ScanDriver;

public class ScanService {
    /**
     * This flag is static, so it survives init replacing the instance. While it is true,
     * startScanner does not resume the new driver until stopScanner clears it.
     */
    private static boolean scannerStarted;
    protected Activity mActivity;
    static ScanService scanService;
    private ScanListener listener;
    private final Context mContext;

    enum DeviceType {
        DT_HONEYWELL,
        DT_POINTMOBILE,
        DT_UROVO,
        DT_HYATTA,
        DT_ZEBRA,
        DT_UNKNOWN
    }

    public interface ScanListener {
        void onScan(String code);

        void onScanError(String message);
    }

    public static void init(Context ctx, Activity avt) {
        // the driver of an earlier activity is closed first
        if (scanService != null) scanService.destroy();
        scanService = new ScanService(ctx, avt);
    }

    public static void setListener(ScanListener lsn, Activity avt) {
        scanService.setScanListener(lsn, avt);
    }

    /**
     * The restrictions are static and apply to every later scan until changed. A maxLength of zero
     * or less means no length limit.
     */
    private static boolean restricted;
    private static int maxLength;
    private static boolean onlyDigits;

    public static void setRestrictions(boolean res, int len, boolean digitsOnly) {
        restricted = res;
        maxLength = len;
        onlyDigits = digitsOnly;
    }

    /**
     * Only the listener currently set can stop the scanner. An activity whose listener has since
     * been replaced therefore cannot pause the newer one's scanning.
     */
    public static void stopScanner(ScanListener lsn) {
        if (scannerStarted && lsn == scanService.getScanListener()) {
            scannerStarted = false;
            scanService.pause();
        }
    }

    public static void startScanner() {
        if (!scannerStarted) {
            scanService.resume();
            scannerStarted = true;
        }
    }

    public static void startScan() {
        scanService.start();
    }

    public Activity getActivity() {
        return mActivity;
    }

    ScanDriver scanner = null;

    /**
     * Every DeviceType value has a case, so scanner is never null after construction. mActivity is
     * not set here: only setScanListener assigns it, and drivers read it through getActivity.
     */
    ScanService(Context ctx, Activity avt) {
        mContext = ctx;
        DeviceType deviceType = getDeviceType();
        switch (deviceType) {
            case DT_HONEYWELL:
                scanner = new HWScanDriver(ctx, avt, this);
                break;
            case DT_POINTMOBILE:
                scanner = new PM_ScanDriver(ctx, avt, this);
                break;
            case DT_UNKNOWN:
                scanner = new QR_ScanDriver(ctx, avt, this);
                break;
            case DT_UROVO:
                scanner = new UR_ScanDriver(ctx, avt, this);
                break;
            case DT_HYATTA:
                scanner = new HTTScanDriver(ctx, avt, this);
                break;
            case DT_ZEBRA:
                scanner = new ZBR_ScanDriver(ctx, avt, this);
                break;
        }
    }

    /**
     * True exactly when the constructor picks QR_ScanDriver. HTTScanDriver and HWScanDriver leave
     * start empty.
     */
    public static boolean isStartRequired() {
        return getDeviceType() == DeviceType.DT_UNKNOWN;
    }

    /**
     * Brand checks run before the model prefix check. So a device whose brand is exactly "Zebra"
     * and whose model starts with "PM" is DT_ZEBRA.
     */
    public static DeviceType getDeviceType() {
        if (Build.BRAND.compareTo("Urovo") == 0) return DeviceType.DT_UROVO;
        if (Build.BRAND.compareTo("Hyatta") == 0) return DeviceType.DT_HYATTA;
        if (Build.BRAND.compareTo("Zebra") == 0) return DeviceType.DT_ZEBRA;
        if (Build.MODEL.startsWith("PM")) return DeviceType.DT_POINTMOBILE;
        if (Build.BRAND.compareTo("Honeywell") == 0) return DeviceType.DT_HONEYWELL;

        return DeviceType.DT_UNKNOWN;
    }

    private void start() {
        scanner.start();
    }

    private void resume() {
        scanner.resume();
    }

    private void pause() {
        scanner.pause();
    }

    private void destroy() {
        scanner.destroy();
    }

    final String READ_FAIL = "READ_FAIL";

    /**
     * Example with restricted true, maxLength 13 and onlyDigits true: "12345" goes to the
     * listener, a 14-character code fails the length check, and "12A45" fails the digit check.
     * Each failure goes to onError with a string-resource message. The restrictions run before the
     * READ_FAIL comparison, so with onlyDigits set a READ_FAIL code is reported as a symbol error.
     */
    protected void onScan(String code) {
        if (restricted) {
            if (maxLength > 0 && code.length() > maxLength) {
                onError(mContext.getString(R.string.barcode_length));
                return;
            }
            if (onlyDigits && !code.matches("\\d+")) {
                onError(mContext.getString(R.string.barcode_symbols));
                return;
            }
        }
        // A READ_FAIL code from a driver becomes an error whose message is that string itself.
        if (code.compareTo(READ_FAIL) == 0) {
            onError(code);
        } else {
            // With no listener set, codes and errors are dropped without notice.
            if (listener != null) {
                listener.onScan(code);
            }
        }
    }

    public void onError(String message) {
        if (listener != null) {
            listener.onScanError(message);
        }
    }

    private void setScanListener(ScanListener lsn, Activity avt) {
        listener = lsn;
        mActivity = avt;
    }

    private ScanListener getScanListener() {
        return listener;
    }

}
