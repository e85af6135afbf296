/*
 * Bridges a PM scanner's ScanManager to the inherited ScanDriver callback: decoded text reaches
 * onScan through broadcasts. resume registers a broadcast receiver for two scanner actions and,
 * one second later on the UI thread, registers the decode-state callback and switches the result
 * type to 0. pause and destroy put back the result type saved at that point. onReceive reads the
 * decoded barcode from mScanner only while mScanner is non-null, so it stops after destroy.
 */
package kz.dalmelia.databaseutils.hardware.pm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import device.common.DecodeResult;
import device.common.DecodeStateCallback;
import device.sdk.ScanManager;

import kz.dalmelia.databaseutils.hardware.ScanDriver;
import kz.dalmelia.databaseutils.hardware.ScanService;

public class PM_ScanDriver extends ScanDriver {
    private static final String TAG = "tScanner";
    private final boolean mKeyLock = false;
    private final Context mContext;
    /**
     * The cast requires the constructor's context to be an Activity; the delayed post from resume
     * hops onto the UI thread before touching the scanner.
     */
    private final Runnable mStartOnResume = new Runnable() {
        @Override
        public void run() {
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    initScanner();
                }
            });
        }
    };
    private final DecodeResult mDecodeResult;
    private final Handler mHandler;
    private final DecodeStateCallback mStateCallback;
    private ScanManager mScanner;
    /**
     * Holds the scanner's own result type so pause and destroy can restore it; 2 is what gets
     * restored if initScanner has not run yet.
     */
    private int mBackupResultType = 2;
    /**
     * Static, so every new driver replaces it; being an inner class, the receiver then reports
     * scans to the most recently constructed driver.
     */
    private static ScanResultReceiver mScanResultReceiver;

    public PM_ScanDriver(Context context, Activity activity, ScanService service) {
        super(context, activity, service);
        mHandler = new Handler();
        mScanner = new ScanManager();
        mDecodeResult = new DecodeResult();
        mScanResultReceiver = new ScanResultReceiver();
        this.mContext = context;
        mStateCallback = new DecodeStateCallback(mHandler) {
            public void onChangedState(int state) {
                switch (state) {
                    default:
                        break;
                }
            }
        };
    }

    @Override
    public void init() {


    }

    @Override
    public void resume() {
        // Posted with a one-second delay; a pause within that second removes it, so initScanner
        // never runs for that resume.
        mHandler.postDelayed(mStartOnResume, 1000);
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("device.common.USERMSG");
        intentFilter.addAction("device.scanner.EVENT");
        mScanResultReceiver.register(this.mContext, intentFilter);
    }

    @Override
    public void start() {

    }

    @Override
    public void pause() {
        // Cancels the pending initScanner so it cannot run after the driver is paused.
        mHandler.removeCallbacks(mStartOnResume);
        if (mScanner != null) {
            mScanner.aDecodeSetResultType(mBackupResultType);
            mScanner.aUnregisterDecodeStateCallback(mStateCallback);
        }

        try {
            // Any exception from unregistering is swallowed so pause always completes.
            mScanResultReceiver.unregister(this.mContext);
        } catch (Exception ex) {

        }
    }

    @Override
    public void destroy() {
        if (mScanner != null) {
            mScanner.aDecodeSetResultType(mBackupResultType);
        }
        // Nulling the scanner makes later broadcasts in onReceive do nothing.
        mScanner = null;
    }

    private void initScanner() {
        if (mScanner != null) {
            mScanner.aRegisterDecodeStateCallback(mStateCallback);
            // Save the current type before overwriting it with 0, so pause and destroy can restore
            // it.
            mBackupResultType = mScanner.aDecodeGetResultType();

            mScanner.aDecodeSetResultType(0);
        }
    }

    public class ScanResultReceiver extends BroadcastReceiver {
        private boolean isRegistered = false;

        public ScanResultReceiver() {
        }

        /**
         * Registers only the first time and returns the result of registerReceiver; repeated calls
         * return null. isRegistered is set to true in every case, even if registration throws.
         */
        public Intent register(final Context context, final IntentFilter filter) {
            try {
                if (!isRegistered) {
                    return context.registerReceiver(this, filter);
                }
                return null;
            } finally {
                isRegistered = true;
            }
        }

        public boolean unregister(final Context context) {
            // Short-circuits: nothing is unregistered and false is returned unless register ran
            // before.
            return isRegistered && unregisterInternal(context);
        }

        private boolean unregisterInternal(final Context context) {
            context.unregisterReceiver(this);
            isRegistered = false;
            return true;
        }

        @Override
        public void onReceive(final Context context, Intent intent) {
            if (mScanner != null) {
                try {
                    if ("device.common.USERMSG".equals(intent.getAction())) {
                        // recycle() clears the shared result object, which is then filled in place
                        // by the scanner and read back as text.
                        mScanner.aDecodeGetResult(mDecodeResult.recycle());
                        String code = mDecodeResult.toString();
                        // A result starting with "]" loses its first four characters, e.g.
                        // "]abc123" becomes "123".
                        if (code.startsWith("]")) {
                            code = code.substring(4);
                        }

                        onScan(code);
                    } else if ("device.scanner.EVENT".equals(intent.getAction())) {
                        boolean flg = intent.getBooleanExtra("EXTRA_EVENT_DECODE_RESULT", false);
                        int nDecodeLen = intent.getIntExtra("EXTRA_EVENT_DECODE_LENGTH", 0);
                        byte[] abBarcode = intent.getByteArrayExtra("EXTRA_EVENT_DECODE_VALUE");
                        String str = new String(abBarcode, 0, nDecodeLen);//default

                        int len = str.length();

                        // The extra info:
                        String szSymRawName = intent.getStringExtra("EXTRA_EVENT_SYMBOL_NAME");// raw symbole name
                        byte bySymId = intent.getByteExtra("EXTRA_EVENT_SYMBOL_ID", (byte) 0);// symbol ID(eg:Bh Bs La la etc)
                        int byType = intent.getIntExtra("EXTRA_EVENT_SYMBOL_TYPE", 0);// 0 means one-D,1 means Two-D
                        byte byLetter = intent.getByteExtra("EXTRA_EVENT_DECODE_LETTER", (byte) 0);// default
                        byte byModifier = intent.getByteExtra("EXTRA_EVENT_DECODE_MODIFIER", (byte) 0);// default
                        int byIntact = intent.getIntExtra("EXTRA_EVENT_DECODE_TIME", 0);
                    }
                } catch (Exception ex) {
                    // Failures while reading a result are printed and dropped, so the broadcast
                    // produces no scan.
                    ex.printStackTrace();
                }
            }

        }

    }
}
