package com.rfid;

import com.rfid.rxobserver.RXObserver;
import com.rfid.rxobserver.bean.RXInventoryTag;

import java.util.LinkedHashSet;
import java.util.Set;

/** Stand-in for Urovo's RFID module SDK (no RFID reader here): the called members only. */
public class RFIDReaderHelper {
    private static final RFIDReaderHelper helper = new RFIDReaderHelper();
    private final Set<RXObserver> observers = new LinkedHashSet<>();

    public static RFIDReaderHelper getDefaultHelper() {
        return helper;
    }

    /** Where the reader finds a tag: it reports its EPC to the observers. */
    public void deliver(String epc) {
        RXInventoryTag tag = new RXInventoryTag();
        tag.strEPC = epc;
        for (RXObserver observer : observers)
            observer.inventoryTag(tag);
    }

    public void registerObserver(RXObserver observer) {
        observers.add(observer);
    }

    public void unRegisterObserver(RXObserver observer) {
        observers.remove(observer);
    }

    public void startWith() {
    }

    public int customizedSessionTargetInventory(byte readId, byte session, byte target, byte repeat) {
        return 0;
    }
}
