package com.symbol.emdk.barcode;

/** Stand-in for Zebra's EMDK (no scanner device here): the called members only. */
public class BarcodeManager {
    public enum DeviceIdentifier {DEFAULT}

    public enum ConnectionState {CONNECTED, DISCONNECTED}

    public interface ScannerConnectionListener {
        void onConnectionChange(ScannerInfo scannerInfo, ConnectionState connectionState);
    }

    public void addConnectionListener(ScannerConnectionListener listener) {
    }

    public Scanner getDevice(DeviceIdentifier identifier) {
        return new Scanner();
    }
}
