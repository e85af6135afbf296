package com.rfid.rxobserver;

import com.rfid.rxobserver.bean.RXInventoryTag;

/** Stand-in for Urovo's RFID module SDK (no RFID reader here): the called members only. */
public abstract class RXObserver {
    /** The reader's report of one tag. */
    public final void inventoryTag(RXInventoryTag tag) {
        onInventoryTag(tag);
    }

    protected abstract void onInventoryTag(RXInventoryTag tag);

    protected abstract void onInventoryTagEnd(RXInventoryTag.RXInventoryTagEnd endTag);

    protected abstract void onExeCMDStatus(byte cmd, byte status);
}
