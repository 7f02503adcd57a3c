package com.elsano.atxremoteviewer.data;

public class Const {
    /**
     * MAC address of the selected controller; empty means none is selected yet.
     */
    public static String BLE_MAC_ADDRESS = "";

    public static final String BROADCAST_FLASH_INFO = "com.elsano.atxremoteviewer.BROADCAST_FLASH_INFO";
    public static final String BROADCAST_ATF_CHECK = "com.elsano.atxremoteviewer.BROADCAST_ATF_CHECK";
}
