package com.rfid.rxobserver;

/** Stand-in for Urovo's RFID module SDK (no RFID reader here): the called members only. */
public class ReaderSetting {
    public byte btReadId = (byte) 0xFF;

    public static ReaderSetting newInstance() {
        return new ReaderSetting();
    }
}
