package com.symbol.emdk.barcode;

/** Stand-in for Zebra's EMDK (no scanner device here). */
public class ScannerException extends Exception {
}
