package com.rfid.rxobserver.bean;

/** Stand-in for Urovo's RFID module SDK (no RFID reader here): the called members only. */
public class RXInventoryTag {
    public String strEPC;

    public static class RXInventoryTagEnd {
    }
}
