package com.rfid;

import android.content.Context;

import com.module.interaction.ModuleConnector;

/** Stand-in for Urovo's RFID module SDK (no RFID reader here): the serial link to the stand-in reader. */
public class ReaderConnector implements ModuleConnector {
    @Override
    public boolean connectCom(String port, int baud, Context context) {
        return true;
    }

    @Override
    public void disConnect() {
    }
}
