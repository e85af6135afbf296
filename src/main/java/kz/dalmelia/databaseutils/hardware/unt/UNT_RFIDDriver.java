/*
 * Implements RFIDDriver with no hardware behaviour: the scan and disconnect calls do nothing, and
 * connect and getConnected both always return false.
 */
package kz.dalmelia.databaseutils.hardware.unt;

import android.content.Context;

import kz.dalmelia.databaseutils.hardware.RFIDDriver;
import kz.dalmelia.databaseutils.hardware.RFIDService;

public class UNT_RFIDDriver extends RFIDDriver {


    public UNT_RFIDDriver(Context context, RFIDService service) {
        super(context, service);
    }

    @Override
    public void startScan() {

    }

    @Override
    public boolean getConnected() {
        return false;
    }

    @Override
    public void stopScan() {

    }

    /**
     * Always reports failure, so callers that check connect before scanning stop here.
     */
    @Override
    public boolean connect() {
        return false;
    }

    @Override
    public void disconnect() {

    }
}
