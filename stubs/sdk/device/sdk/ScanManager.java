package device.sdk;

import android.content.Context;
import android.content.Intent;

import device.common.DecodeResult;
import device.common.DecodeStateCallback;

/** Stand-in for Point Mobile's scanner SDK (no scanner device here): the called members only. */
public class ScanManager {
    private static String decoded = "";
    private int resultType = 2;

    /** Where the device reads a code: it keeps the result and announces it by broadcast. */
    public static void deliver(Context context, String data) {
        decoded = data;
        context.sendBroadcast(new Intent("device.common.USERMSG"));
    }

    public void aDecodeGetResult(DecodeResult result) {
        result.data = decoded;
    }

    public int aDecodeGetResultType() {
        return resultType;
    }

    public void aDecodeSetResultType(int type) {
        resultType = type;
    }

    public void aRegisterDecodeStateCallback(DecodeStateCallback callback) {
    }

    public void aUnregisterDecodeStateCallback(DecodeStateCallback callback) {
    }
}
