/*
 * Callbacks for a received display frame and for transfer progress; DisplayFSM implements them.
 */
package com.elsano.atxremoteviewer.interfaces;

import com.elsano.atxremoteviewer.data.DisplayLCDResponse;

/**
 * Interface for implementing DisplayFSM callbacks
 */

public interface DisplayFSMCallbacks {

    void onDisplayLCDReceived(DisplayLCDResponse response);
    void dataReceivedProgress(float percent);

}
