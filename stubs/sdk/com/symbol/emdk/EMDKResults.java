package com.symbol.emdk;

/** Stand-in for Zebra's EMDK (no scanner device here): the called members only. */
public class EMDKResults {
    public String getExtendedStatusMessage() {
        return "SUCCESS";
    }
}
