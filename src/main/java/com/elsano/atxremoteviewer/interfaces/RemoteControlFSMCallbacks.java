/*
 * Payload-free notifications, one for each remote-control reply type plus a progress signal, for
 * listeners that only need to know a reply arrived.
 */
package com.elsano.atxremoteviewer.interfaces;

/**
 * Interface for implementing remote control FSM callbacks
 */

public interface RemoteControlFSMCallbacks {

    void onParamReceived();
    void onFlashInfoReceived();
    void onAnalogValReceived();
    void onPowerValReceived();
    void onIODigitalValReceived();
    void onSetDebugDigitalReceived();
    void onTestPWMReceived();
    void dataReceivedProgress();

}
