package device.common;

import android.os.Handler;

/** Stand-in for Point Mobile's scanner SDK (no scanner device here): the called members only. */
public class DecodeStateCallback {
    public DecodeStateCallback(Handler handler) {
    }

    public void onChangedState(int state) {
    }
}
