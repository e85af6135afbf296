package com.honeywell.aidc;

import android.content.Context;

/** Stand-in for Honeywell's AIDC SDK (no scanner device here): the called members only. */
public final class AidcManager {
    public interface CreatedCallback {
        void onCreated(AidcManager manager);
    }

    public static void create(Context context, CreatedCallback callback) {
        callback.onCreated(new AidcManager());
    }

    public BarcodeReader createBarcodeReader() {
        return new BarcodeReader();
    }

    public void close() {
    }
}
