package com.hyatta.scanner;

import android.os.Bundle;
import android.os.RemoteException;

/** Stand-in for Hyatta's HDMS SDK (no scanner device here): the called members only. */
public interface IDecodeCallback {
    void onDecodeComplete(Bundle data) throws RemoteException;

    abstract class Stub implements IDecodeCallback {
    }
}
