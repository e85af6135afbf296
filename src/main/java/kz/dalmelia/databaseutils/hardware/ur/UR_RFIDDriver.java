/*
 * Drives a serial RFID reader. connect powers the module through two sysfs switches, waits 150 ms,
 * opens /dev/ttyHSL0 at 115200 baud and starts the reader helper with a tag observer. startScan
 * repeats an inventory command every two seconds on mLoopHandler. Each tag's EPC is posted back to
 * that handler and passed to the inherited listener. disconnect reverses these steps: it stops
 * polling, detaches the observer, closes the port and powers down.
 */
package kz.dalmelia.databaseutils.hardware.ur;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.module.interaction.ModuleConnector;
import com.rfid.RFIDReaderHelper;
import com.rfid.ReaderConnector;
import com.rfid.rxobserver.RXObserver;
import com.rfid.rxobserver.ReaderSetting;
import com.rfid.rxobserver.bean.RXInventoryTag;

import java.io.FileOutputStream;
import java.io.IOException;

import kz.dalmelia.databaseutils.hardware.RFIDDriver;
import kz.dalmelia.databaseutils.hardware.RFIDService;

public class UR_RFIDDriver extends RFIDDriver {
    private static final String TAG = "COONECTRS232";
    /**
     * Created in initRFIDHelper; its btReadId addresses every inventory command, so polling must
     * not start before that.
     */
    private static ReaderSetting m_curReaderSetting;
    /**
     * Public and static, so every instance shares one serial connection and any disconnect closes
     * it for all of them.
     */
    public static ModuleConnector connector = new ReaderConnector();
    private final int baud = 115200;
    private RFIDReaderHelper mReaderHelper;
    /**
     * Repeat, session and target values passed unchanged to each customized inventory command.
     */
    private byte mBtRepeat = (byte) 0x01;
    private byte mBtSession = (byte) 0x01;
    private byte mBtTarget = (byte) 0x00;
    /**
     * A no-argument Handler binds to the looper of the constructing thread, so polling and
     * listener calls run there.
     */
    private Handler mLoopHandler = new Handler();
    private Runnable mLoopRunnable = new Runnable() {
        public void run() {
            // Removing itself before reposting keeps at most one poll pending, even when startScan
            // is called repeatedly.
            mLoopHandler.removeCallbacks(this);
            mReaderHelper.customizedSessionTargetInventory(m_curReaderSetting.btReadId, mBtSession, mBtTarget, mBtRepeat);
            mLoopHandler.postDelayed(this, 2000);
        }
    };

    private RXObserver mObserver = new RXObserver() {

        @Override
        protected void onInventoryTag(final RXInventoryTag tag) {
            // Moves the listener call off the observer's callback onto mLoopHandler's thread.
            mLoopHandler.post(new Runnable() {

                @Override
                public void run() {
                    listener.onRFIDData(tag.strEPC);
                }

            });
        }

        @Override
        protected void onInventoryTagEnd(RXInventoryTag.RXInventoryTagEnd endTag) {

        }

        @Override
        protected void onExeCMDStatus(byte cmd, byte status) {

        }
    };


    public UR_RFIDDriver(Context context, RFIDService service) {
        super(context, service);
    }

    @Override
    public boolean connect() {
        set53CGPIOEnabled(true);
        // Gives the freshly powered module 150 ms before the serial port is opened.
        SystemClock.sleep(150);
        Log.e(TAG, "set53CGPIOEnabled");
        if (connector.connectCom("/dev/ttyHSL0", baud, mContext)) {
            return initRFIDHelper();
        } else return false;
    }

    @Override
    public void disconnect() {
        // Polling stops first so no queued inventory command runs against a helper that is being
        // detached.
        stopScan();
        if (mReaderHelper != null)
            mReaderHelper.unRegisterObserver(mObserver);
        connector.disConnect();
        set53CGPIOEnabled(false);
    }

    @Override
    public void startScan() {
        // without a started reader there is nothing to poll
        if (mReaderHelper != null)
            mLoopRunnable.run();
    }

    @Override
    public void stopScan() {
        mLoopHandler.removeCallbacks(mLoopRunnable);
    }

    /**
     * Writes "1" or "0" to the pogo 5V and OTG enable nodes; failures are only printed, so connect
     * continues even when the write fails.
     */
    private void set53CGPIOEnabled(boolean enabled) {
        FileOutputStream fos_pogo = null;
        FileOutputStream fos_otg = null;
        try {
            Log.i("urovo", "enable:" + enabled);
            fos_pogo = new FileOutputStream("/sys/devices/soc/soc:sectrl/ugp_ctrl/gp_pogo_5v_ctrl/enable");
            String flag_pogo = enabled ? "1" : "0";
            fos_pogo.write(flag_pogo.getBytes());

            fos_otg = new FileOutputStream("/sys/devices/soc/soc:sectrl/ugp_ctrl/gp_otg_en_ctrl/enable");
            String flag = enabled ? "1" : "0";
            fos_otg.write(flag.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fos_pogo != null) {
                try {
                    fos_pogo.close();
                    if (fos_otg != null) {
                        fos_otg.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    boolean initRFIDHelper() {
        try {
            mReaderHelper = RFIDReaderHelper.getDefaultHelper();
            m_curReaderSetting = ReaderSetting.newInstance();
            mReaderHelper.registerObserver(mObserver);
            mReaderHelper.startWith();
        } catch (Exception ex) {
            // A failed start leaves mReaderHelper null, which makes startScan a no-op and makes
            // disconnect skip unregistering.
            mReaderHelper = null;
            return false;
        }

        return true;
    }

    @Override
    public boolean getConnected() {
        // Returns false whatever the state of the serial connection.
        return false;
    }
}
