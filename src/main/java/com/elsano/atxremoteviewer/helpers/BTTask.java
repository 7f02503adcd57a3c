/*
 * Runs in the background, waking every 2.5 seconds to read the "selected_mac" preference and check
 * the BLE link through its own ConnectionManager. While that manager reports a connection it keeps
 * sleeping in the same interval, then goes back to the outer check. The static instance is always
 * the task constructed most recently.
 */
package com.elsano.atxremoteviewer.helpers;

import android.os.AsyncTask;

import com.elsano.atxremoteviewer.core.ATFActivity;
import com.elsano.atxremoteviewer.services.ConnectionManager;
import com.syvilix.generalutils.Prefs;

/**
 * Task responsible of verifying the BT connection
 */

public class BTTask extends AsyncTask<Void, Void, Void> {

    /**
     * Interval in milliseconds, used both before each preference check and in each poll while
     * connected.
     */
    private final int BT_TIMEOUT = 2500;
    private static BTTask instance;
    public boolean running = false;
    private ConnectionManager connectionManager;
    private ATFActivity handleActivity;
    private String selectedMac;

    /**
     * Instantiates connection against BLE.
     * @param activity Starter activity for the task
     */
    public BTTask(ATFActivity activity) {
        // Overwritten by every construction, so getInstance returns the newest task, or null
        // before the first.
        instance = this;
        handleActivity = activity;
        // Each task builds its own ConnectionManager, whose constructor also replaces
        // ConnectionManager's static instance and callbacks.
        connectionManager = new ConnectionManager(handleActivity);
    }

    @Override
    protected Void doInBackground(Void... args) {
        running = true;
        while (true) {

            try {
                Thread.sleep(BT_TIMEOUT);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }

            // Read again on each pass, so a MAC chosen after the task started is picked up on the
            // next wake.
            selectedMac = Prefs.getInstance().getString("selected_mac", "");

            if (selectedMac.length() > 0) {
                if (!connectionManager.isConnected()) {

                }
            }

            // Blocks here as long as the device reports CONNECTED; a dropped link falls through to
            // the outer loop's next pass.
            while (connectionManager.isConnected()) {
                try {
                    Thread.sleep(BT_TIMEOUT);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    public static BTTask getInstance() {
        return instance;
    }

    public void updateHandleActivity(ATFActivity activity) {
        handleActivity = activity;
    }

}
