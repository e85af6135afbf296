/*
 * Static front for the RFID reader. init stores the activity, and connectService lazily builds the
 * single instance, whose constructor picks a driver from the device brand, then connects it. The
 * instance, driver and listener live in static fields shared by all callers, so init must run
 * before the first connectService. pause and disconnectService also need connectService to have
 * run. On brands with no driver, the connect and status calls return false and the rest do
 * nothing.
 */
package kz.dalmelia.databaseutils.hardware;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import kz.dalmelia.databaseutils.hardware.unt.UNT_RFIDDriver;
import kz.dalmelia.databaseutils.hardware.ur.UR_RFIDDriver;

public class RFIDService {
    private static RFIDService service;
    private static RFIDDriver driver;
    private static RFIDListener mRFIDListener;
    Context mContext;
    boolean isPause;

    private static Activity mActivity;

    enum DeviceType {
        DT_POINTMOBILE,
        DT_UROVO,
        DT_HYATTA,
        DT_UNITECH,
        DT_UNKNOWN
    }

    public static void init(Activity activity) {
        mActivity = activity;
    }

    /**
     * The existing instance is reused, so the driver chosen on the first call stays for the life
     * of the process. The listener is set before connect so that events during connection can
     * reach it.
     */
    public static void connectService(RFIDListener rLsn) {
        if (service == null) {
            service = new RFIDService(mActivity);
        }
        setRFIDListener(rLsn);
        service.connect();
    }

    /**
     * service is still null if connectService never ran, and this line then throws
     * NullPointerException.
     */
    public static void disconnectService() {
        mRFIDListener = null;
        service.disconnect();
    }

    /**
     * A device without an RFID reader has no driver: then reading neither starts nor stops, and
     * connecting does nothing.
     */
    public static void startScan() {
        if (driver != null) driver.startScan();
    }

    public static void stopScan() {
        if (driver != null) driver.stopScan();
    }

    public static void pause() {
        service.isPause = true;
    }

    /**
     * Reconnects only when not connected; otherwise it only swaps the listener. In both cases
     * isPause is cleared afterwards.
     */
    public static void resume(RFIDListener rLsn) {
        if (!connected()) {
            connectService(rLsn);
        } else {
            setRFIDListener(rLsn);
        }
        service.isPause = false;
    }

    public static boolean connected() {
        return service != null && service.getConnected();
    }

    /**
     * The brand checks are exact and case-sensitive String comparisons. For example, a brand of
     * "UNITECH" matches neither string and falls through to the model check.
     */
    public static DeviceType getDeviceType() {
        if (Build.BRAND.compareTo("Urovo") == 0) return DeviceType.DT_UROVO;
        if (Build.BRAND.compareTo("unitech") == 0) return DeviceType.DT_UNITECH;
        if (Build.MODEL.startsWith("PM")) return DeviceType.DT_POINTMOBILE;
        if (Build.MODEL.startsWith("PM")) return DeviceType.DT_HYATTA;
        return DeviceType.DT_UNKNOWN;
    }

    RFIDService(Context context) {
        this.mContext = context;
        DeviceType deviceType = getDeviceType();
        // Only two device types get a driver; for any other type driver stays null.
        switch (deviceType) {
            case DT_UROVO:
                driver = new UR_RFIDDriver(context, this);
                break;
            case DT_UNITECH:
                driver = new UNT_RFIDDriver(context, this);
                break;
        }
    }

    protected boolean connect() {
        return driver != null && driver.connect();
    }

    protected void disconnect() {
        if (driver != null) driver.disconnect();
    }

    protected boolean getConnected() {
        return driver != null && driver.getConnected();
    }

    /**
     * The listener is kept in a static field and also pushed into the driver, if one exists, so
     * the driver reports to the new listener.
     */
    public static void setRFIDListener(RFIDListener listener) {
        mRFIDListener = listener;
        if (driver != null) driver.setListener(listener);
    }

    public interface RFIDListener {
        void onRFIDData(String tag);

        void onRFIDError(RFIDErrors errors);

        void onRFIDConnect();

        void onRFIDDisconnect();

        void onRFIDConnecting();
    }

    public enum RFIDErrors {
        LOW_BATTERY,
        USB_DISCONNECTED,
        POWER_OFF,
        TIMEOUT,
        UNKNOWN
    }
}
