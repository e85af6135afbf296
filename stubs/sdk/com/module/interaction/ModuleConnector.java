package com.module.interaction;

import android.content.Context;

/** Stand-in for Urovo's RFID module SDK (no RFID reader here): the called members only. */
public interface ModuleConnector {
    boolean connectCom(String port, int baud, Context context);

    void disConnect();
}
