package com.hyatta.hdms;

import com.hyatta.hdms.scanner.ScanManager;

/** Stand-in for Hyatta's HDMS SDK (no scanner device here): the called members only. */
public class HDMSManager {
    public enum MODULE_TYPE {SCANNER}

    private static final HDMSManager instance = new HDMSManager();
    private final ScanManager scanner = new ScanManager();

    public static HDMSManager getInstance() {
        return instance;
    }

    public Object getModuleManager(MODULE_TYPE type) {
        return scanner;
    }
}
