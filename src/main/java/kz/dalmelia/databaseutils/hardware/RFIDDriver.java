/*
 * Abstract base for RFID reader drivers. RFIDService builds one subclass for the device and
 * forwards connect, disconnect and scan calls to it. The subclass reports to the listener stored
 * here.
 */
package kz.dalmelia.databaseutils.hardware;

import android.content.Context;

public abstract class RFIDDriver {
    protected RFIDService.RFIDListener listener;
    protected Context mContext;
    protected RFIDService mService;

    public RFIDDriver(Context context, RFIDService service) {
        this.mContext = context;
        this.mService = service;
    }

    public void setListener(RFIDService.RFIDListener listener) {
        this.listener = listener;
    }

    public abstract boolean connect();

    public abstract void disconnect();

    public abstract boolean getConnected();

    public abstract void startScan();

    public abstract void stopScan();
}
