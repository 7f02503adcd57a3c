package com.elsano.atxremoteviewer.services;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.elsano.atxremoteviewer.data.DisplayLCDResponse;
import com.elsano.atxremoteviewer.interfaces.DisplayFSMCallbacks;

import java.util.List;

/**
 * Finite State Machine for retrieving of dissociated images from controller device
 */

public class DisplayFSM implements DisplayFSMCallbacks {

    private boolean autoRun = false;
    private static DisplayFSM instance;
    /**
     * Static, so the most recent setCallbacks or init call wins across all instances.
     */
    private static DisplayFSMCallbacks callbacks;

    /**
     * Enumerator including all possible State Machine states
     */
    public enum DisplayFSMState { Begin, FirstImageReceived, DifferenceReceived, Stopped }
    /**
     * State is static, so all instances share one machine; volatile, so FSMTask sees a stop made
     * on another thread.
     */
    private static volatile DisplayFSMState state;

    /**
     * Creates new instance of access against Display FSM, and sets Callbacks
     */
    public DisplayFSM() {
        instance = this; // Open possibility for external calls to DisplayFSM
        callbacks = this;
    }

    /**
     * Accepts new boolean value for the state of the loop (activated/deactivated)
     * @param run Boolean value depending on the toggle vale
     */
    public void setAutoRun(boolean run) {
        autoRun = run;
    }

    /**
     * Retrieved if loop for requesting images is activated
     * @return boolean result for the state of the loop value
     */
    public boolean getAutoRun() {
        return autoRun;
    }

    public static DisplayFSM getInstance() {
        return instance;
    }

    public void setCallbacks(DisplayFSMCallbacks newcallbacks) {
        callbacks = newcallbacks;
    }

    public DisplayFSMCallbacks getCallbacks() {
        return callbacks;
    }

    /**
     * Method for calling the first initialization of the DisplayFSM State Machine
     * @return State Machine initial state (Display FSM State: Begin)
     */
    public DisplayFSMState init() {
        // Init restores self as the callback and turns auto run on, unlike reset, which changes
        // only the state.
        callbacks = this;
        state = DisplayFSMState.Begin;
        autoRun = true;
        return state;
    }

    /**
     * Method for resetting the DisplayFSM State Machine against initial values
     * @return State Machine initial state (Display FSM State: Begin)
     */
    public DisplayFSMState reset() {
        state = DisplayFSMState.Begin;
        return state;
    }

    /**
     * Method to stop the DisplayFSM
     * @return Stopped state
     */
    public DisplayFSMState stop() {
        state = DisplayFSMState.Stopped;
        return state;
    }

    /**
     * Advances the DisplayFSM to its next state
     * @return Current State
     */
    public DisplayFSMState next() {
        // DifferenceReceived and Stopped have no transition, so they stay put; calling this before
        // init throws because state is null.
        switch (state) {
            case Begin:
                state = DisplayFSMState.FirstImageReceived;
                break;
            case FirstImageReceived:
                state = DisplayFSMState.DifferenceReceived;
                break;
        }
        return state;
    }

    /**
     * Method for retrieving current status reference for the DisplayFSM
     * @return Current State
     */
    public DisplayFSMState currentStatus() {
        return state;
    }

    /**
     * Requests the display metadata according to the current state
     */
    public void step() {
        // Begin requests a full frame; later states request only changes and differences from the
        // last frame.
        switch (state) {
            case Begin:
                ConnectionManager.getInstance().getDisplayMeta(true, true, false, false, 0);
                break;
            case FirstImageReceived:
            case DifferenceReceived:
                ConnectionManager.getInstance().getDisplayMeta(true, true, true, true, 0);
                break;
        }
    }

    /**
     * Guides the actions to be taken after a display image is retrieved, depending on the state of the FSM.
     * @param response Received display response
     */
    @Override
    public void onDisplayLCDReceived(DisplayLCDResponse response) {

        List<Byte> data = response.getData();

        // The list is unboxed byte by byte into an array that BitmapFactory can decode.
        byte[] imagebytes = new byte[data.size()];

        for (int i = 0; i < data.size(); i++) {
            imagebytes[i] = data.get(i);
        }

        if (imagebytes.length > 0) {
            // decodeByteArray returns null for undecodable data, and that null is still passed on
            // to the display.
            Bitmap image = BitmapFactory.decodeByteArray(imagebytes, 0, imagebytes.length);
            ConnectionManager.getInstance().displayImage(image, state);
        }

        // Begin advances only once image bytes arrived, so the changes asked for later have a
        // full first frame to go on.
        if (imagebytes.length > 0 || state != DisplayFSMState.Begin) {
            next();
        }

        // With auto run on, each received frame immediately requests the next, forming the polling
        // loop.
        if (autoRun) {
            step();
        }
    }

    @Override
    public void dataReceivedProgress(float percent) {
    }

    /**
     * Task that runs while the DisplayFSM is not on a Stopped state
     */
    public static class FSMTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {

            // This busy wait spins without sleeping until the state becomes Stopped, keeping a
            // core busy.
            while (true) {

                if (DisplayFSM.getInstance().currentStatus() == DisplayFSMState.Stopped) {

                    break; // End loop

                }

            }

            return null;
        }
    }

}
