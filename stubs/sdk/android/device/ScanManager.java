package android.device;

import android.content.Context;
import android.content.Intent;

import java.util.HashMap;

/** Stand-in for Urovo's scanner SDK (no scanner device here): the called members only. */
public class ScanManager {
    private static final int BROADCAST_ACTION = 200000;
    private static final HashMap<Integer, String> parameters = new HashMap<>();
    private static boolean open;

    /** Where the device reads a code: it broadcasts it under the action set as parameter 200000. */
    public static void deliver(Context context, String data) {
        context.sendBroadcast(new Intent(parameters.get(BROADCAST_ACTION)).putExtra("barcode_string", data));
    }

    public boolean getScannerState() {
        return open;
    }

    public boolean openScanner() {
        open = true;
        return true;
    }

    public boolean closeScanner() {
        open = false;
        return true;
    }

    public void switchOutputMode(int mode) {
    }

    public void setParameterString(int[] ids, String[] values) {
        for (int i = 0; i < ids.length; i++)
            parameters.put(ids[i], values[i]);
    }

    public String[] getParameterString(int[] ids) {
        String[] values = new String[ids.length];
        for (int i = 0; i < ids.length; i++)
            values[i] = parameters.get(ids[i]);
        return values;
    }

    public void startDecode() {
    }

    public void stopDecode() {
    }
}
