package com.honeywell.aidc;

/** Stand-in for Honeywell's AIDC SDK (no scanner device here): the called members only. */
public class BarcodeReadEvent {
    private final String data;

    public BarcodeReadEvent(String data) {
        this.data = data;
    }

    public String getBarcodeData() {
        return data;
    }
}
