package com.hyatta.hdms.scanner;

import android.os.Bundle;
import android.os.RemoteException;

import com.hyatta.scanner.IDecodeCallback;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Hyatta's HDMS SDK (no scanner device here): the called members only. */
public class ScanManager {
    private final List<IDecodeCallback> callbacks = new ArrayList<>();

    /** Where the device reads a code: it hands it to the decode callbacks. */
    public void deliver(String data) throws RemoteException {
        Bundle bundle = new Bundle();
        bundle.putString("scandata", data);
        bundle.putInt("length", data.length());
        for (IDecodeCallback callback : new ArrayList<>(callbacks))
            callback.onDecodeComplete(bundle);
    }

    public void open() {
    }

    public void close() {
    }

    public void setDecodeMode(int mode) {
    }

    public void addDecodeCallback(IDecodeCallback callback) {
        callbacks.add(callback);
    }

    public void removeDecodeCallback(IDecodeCallback callback) {
        callbacks.remove(callback);
    }
}
