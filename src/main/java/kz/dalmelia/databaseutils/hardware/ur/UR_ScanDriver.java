/*
 * Drives the built-in scanner through android.device.ScanManager and delivers decoded text to
 * onScan. init opens the scanner if needed and stores ACTION_CAPTURE_IMAGE as parameter 200000.
 * resume reads that parameter back to build the receiver's filter. The receiver accepts only
 * ACTION_CAPTURE_IMAGE broadcasts and takes their barcode_string extra. It passes that text
 * through mHandler so onScan runs on the handler's thread. start triggers a decode; pause stops
 * decoding and unregisters; destroy closes the scanner and lets a later resume open it again.
 */
package kz.dalmelia.databaseutils.hardware.ur;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.device.ScanManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import kz.dalmelia.databaseutils.hardware.ScanDriver;
import kz.dalmelia.databaseutils.hardware.ScanService;

public class UR_ScanDriver extends ScanDriver {

    private static final int MSG_SHOW_SCAN_IMAGE = 2;
    private static final String ACTION_CAPTURE_IMAGE = "scanner_capture_image_result";
    private static final String ACTION_DECODE_IMAGE_REQUEST = "action.scanner_capture_image";
    private static final String DECODE_CAPTURE_IMAGE_KEY = "bitmapBytes";
    ScanManager mScanManager = null;
    /**
     * Other actions in the filter reach this receiver but are only logged and ignored.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            LogI("onReceive , action:" + action);
            if (ACTION_CAPTURE_IMAGE.equals(action)) {
                String data = intent.getStringExtra(BARCODE_STRING_TAG);
                // Null or empty text is logged and produces no scan.
                if (data == null || data.length() <= 0) {
                    LogI("onReceive , ignore imagedata:" + data);
                    return;
                }
                // mHandler is declared below, but it is only read when a broadcast arrives, after
                // construction has finished.
                Message msg = mHandler.obtainMessage(MSG_SHOW_SCAN_RESULT);
                msg.obj = data;
                mHandler.sendMessage(msg);
            }
        }
    };
    // Mark whether to support single-frame scan image display
    private static final boolean mScanCaptureImageShow = false;
    private static final int MSG_SHOW_SCAN_RESULT = 1;
    /**
     * ACTION: The data is sent to APP
     * The data is sent to the APP through the BroadcastReceiver mechanism.
     * <p>
     * You can specify broadcast name by SetParameterString(Parameter: 200002)
     * The default broadcast is "android.intent.ACTION_DECODE_DATA"
     */
    private static final String ACTION_DECODE = "android.intent.ACTION_DECODE_DATA";
    /**
     * Send the EventBroadcoastReceiver data
     */
    private static final String BARCODE_TYPE_TAG = "barcodeType";
    private static final String BARCODE_LENGTH_TAG = "length";
    /**
     * broadcast data tag when APP_BROADCAST_SOLUTION is used
     */
    private static final String DECODE_DATA_TAG = "barcode";
    /**
     * Barcode String data (displayable characters)
     */
    private static final String BARCODE_STRING_TAG = "barcode_string";
    /**
     * Bound to the constructing thread's looper; only MSG_SHOW_SCAN_RESULT messages lead to
     * onScan.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == MSG_SHOW_SCAN_RESULT) {
                final String barcode = (String) msg.obj;
                onScan(barcode);
            }
        }
    };
    private void LogI(String s) {
        Log.i("URV", s);
    }

    /**
     * @param source The data in byte [] format
     * @return String
     */
    public static String bytesToHexString(byte[] source) {
        // Returns null, not an empty string, for null or empty input; otherwise each byte becomes
        // two lowercase hex digits, e.g. {0x0A, (byte) 0xFF} gives "0aff".
        StringBuilder builder = new StringBuilder("");

        if (source == null || source.length <= 0) {
            return null;
        }

        for (final byte i : source) {
            // The mask stops sign extension: (byte) 0xFF would otherwise print as "ffffffff"
            // instead of "ff".
            int value = i & 0xFF;

            String hexValue = Integer.toHexString(value);
            if (hexValue.length() < 2) {
                // Pads single digits, so 0x0A gives "0a" rather than "a".
                builder.append(0);
            }

            builder.append(hexValue);
        }

        return builder.toString();
    }

    /**
     * Initial configuration for broadcast outputs
     */
    @Override
    public void init() {


        // Makes init idempotent, so resume after construction keeps the same manager; after
        // destroy nulls it, the next init opens the scanner again.
        if (mScanManager != null)
            return;

        mScanManager = new ScanManager();
        boolean isOpen = mScanManager.getScannerState();
        if (!isOpen) {
            isOpen = mScanManager.openScanner();
            if (!isOpen) {
                // On failure configuration is skipped, but mScanManager stays non-null, so later
                // init calls return at the guard without retrying.
                onError("Scanner cannot be turned on!");
            }
        }
        if (isOpen) {
            mScanManager.switchOutputMode(0);
            /**
             * 200000	APP_BROADCAST_SOLUTION    After parameter 200000 is set to APP_BROADCAST_SOLUTION,
             * scanner engine can send broadcast after detecting a barcode
             */
            int[] type = new int[1];
            type[0] = 200000;
            String[] value_buf = new String[1];
            value_buf[0] = ACTION_CAPTURE_IMAGE;
            // The value written here is read back in registerReceiver as value_buf[0], so the
            // receiver's filter includes ACTION_CAPTURE_IMAGE through that path as well.
            mScanManager.setParameterString(type, value_buf);
        }

    }

    public UR_ScanDriver(Context context, Activity activity, ScanService service) {
        super(context, activity, service);
        // Opening the scanner at construction lets start() be used before the first resume.
        init();
    }

    @Override
    public void resume() {
        // Re-runs init so a resume after destroy has a scanner before the receiver is registered.
        init();
        registerReceiver(true);
    }

    @Override
    public void pause() {

        registerReceiver(false);
    }

    @Override
    public void destroy() {
        if (mScanManager != null)
            mScanManager.closeScanner();
        mScanManager = null;
    }

    @Override
    public void start() {
        // Starts a decode; its text arrives through the receiver that resume registered.
        mScanManager.startDecode();
    }

    private void registerReceiver(boolean val) {

        if (val && mScanManager != null) {
            final IntentFilter filter = new IntentFilter();
            // Both parameters are queried, but only the value for 200000 (index 0) decides the
            // extra action.
            int[] idbuf = new int[]{200000, 200002};
            String[] value_buf = mScanManager.getParameterString(idbuf);
            // A missing or empty value falls back to the default ACTION_DECODE broadcast.
            if (value_buf != null && value_buf[0] != null && !value_buf[0].equals("")) {
                filter.addAction(value_buf[0]);
            } else {
                filter.addAction(ACTION_DECODE);
            }
            filter.addAction(ACTION_CAPTURE_IMAGE);
            mContext.registerReceiver(mReceiver, filter);
        } else {
            // Decoding is halted before the receiver is removed; with no manager, nothing is
            // stopped or unregistered.
            if (mScanManager != null) {
                mScanManager.stopDecode();
                mContext.unregisterReceiver(mReceiver);
            }
        }
    }
}
