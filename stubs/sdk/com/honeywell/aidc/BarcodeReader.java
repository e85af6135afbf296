/*
 * deliver hands a code to the claimed reader's listeners. Here claim never fails, and trigger
 * listeners and properties are ignored, while the Honeywell SDK applies them.
 */
package com.honeywell.aidc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Stand-in for Honeywell's AIDC SDK (no scanner device here): the called members only. */
public final class BarcodeReader {
    public interface BarcodeListener {
        void onBarcodeEvent(BarcodeReadEvent event);

        void onFailureEvent(BarcodeFailureEvent event);
    }

    public interface TriggerListener {
        void onTriggerEvent(TriggerStateChangeEvent event);
    }

    private static BarcodeReader claimed;
    private final List<BarcodeListener> listeners = new ArrayList<>();

    /** Where the device reads a code: the claimed reader passes it to its listeners. */
    public static void deliver(String data) {
        if (claimed != null)
            for (BarcodeListener listener : claimed.listeners)
                listener.onBarcodeEvent(new BarcodeReadEvent(data));
    }

    public void claim() throws ScannerUnavailableException {
        claimed = this;
    }

    public void release() {
        if (claimed == this)
            claimed = null;
    }

    public void close() {
        release();
    }

    public void addBarcodeListener(BarcodeListener listener) {
        listeners.add(listener);
    }

    public void removeBarcodeListener(BarcodeListener listener) {
        listeners.remove(listener);
    }

    public void addTriggerListener(TriggerListener listener) {
    }

    public void removeTriggerListener(TriggerListener listener) {
    }

    public void setProperty(String name, String value) throws UnsupportedPropertyException {
    }

    public void setProperties(Map<String, Object> properties) {
    }
}
