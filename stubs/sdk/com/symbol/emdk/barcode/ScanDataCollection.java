/*
 * Holds one scan; getResult is fixed at SUCCESS in this stub.
 */
package com.symbol.emdk.barcode;

import java.util.ArrayList;

/** Stand-in for Zebra's EMDK (no scanner device here): the called members only. */
public class ScanDataCollection {
    public static class ScanData {
        private final String data;

        ScanData(String data) {
            this.data = data;
        }

        public String getData() {
            return data;
        }
    }

    private final ArrayList<ScanData> scanData = new ArrayList<>();

    ScanDataCollection(String data) {
        scanData.add(new ScanData(data));
    }

    public ScannerResults getResult() {
        return ScannerResults.SUCCESS;
    }

    public ArrayList<ScanData> getScanData() {
        return scanData;
    }
}
