/*
 * Only the enabled scanner gets delivered codes. read and status listeners do nothing and
 * isReadPending is always false, unlike EMDK, where read starts a scan.
 */
package com.symbol.emdk.barcode;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Zebra's EMDK (no scanner device here): the called members only. */
public class Scanner {
    public enum TriggerType {HARD, SOFT_ONCE}

    public interface DataListener {
        void onData(ScanDataCollection scanDataCollection);
    }

    public interface StatusListener {
        void onStatus(StatusData statusData);
    }

    private static Scanner enabled;
    public TriggerType triggerType = TriggerType.HARD;
    private final List<DataListener> dataListeners = new ArrayList<>();

    /** Where the device reads a code: the enabled scanner passes it to its data listeners. */
    public static void deliver(String data) {
        if (enabled != null)
            for (DataListener listener : enabled.dataListeners)
                listener.onData(new ScanDataCollection(data));
    }

    public void enable() throws ScannerException {
        enabled = this;
    }

    public void disable() throws ScannerException {
        if (enabled == this)
            enabled = null;
    }

    public void release() throws ScannerException {
    }

    public void addDataListener(DataListener listener) {
        dataListeners.add(listener);
    }

    public void removeDataListener(DataListener listener) {
        dataListeners.remove(listener);
    }

    public void addStatusListener(StatusListener listener) {
    }

    public void removeStatusListener(StatusListener listener) {
    }

    public boolean isReadPending() {
        return false;
    }

    public void read() throws ScannerException {
    }
}
