/*
 * Callback contract for results parsed from the controller's BLE replies: flash info, machine
 * type, analog, power, digital I/O and display data. It also covers acknowledgements for PWM and
 * debug I/O commands. ConnectionManager implements it and can have the target swapped with
 * setCallbacks.
 */
package com.elsano.atxremoteviewer.interfaces;

import com.elsano.atxremoteviewer.data.AnalogValResponse;
import com.elsano.atxremoteviewer.data.DisplayLCDResponse;
import com.elsano.atxremoteviewer.data.FlashInfoResponse;
import com.elsano.atxremoteviewer.data.IODigitValResponse;
import com.elsano.atxremoteviewer.data.PowerValResponse;

/**
 * Interface for implementing ConnectionManager callbacks
 */

public interface ConnectionManagerCallbacks {

    void onFlashInfoReceived(FlashInfoResponse response);
    void onParamReceived(int machineType);
    void onAnalogReceived(AnalogValResponse response);
    void onPowerReceived(PowerValResponse response);
    void onDigitalIOReceived(IODigitValResponse response);
    void onDisplayReceived(DisplayLCDResponse response);
    /**
     * These two carry no payload and only signal that the matching command was answered.
     */
    void onPwmReceived();
    void onDebugIoReceived();

}
