package com.elsano.atxremoteviewer;

import static com.elsano.atxremoteviewer.Start.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;

import btdrive2.BTDrive2StandIn;

import com.elsano.atxremoteviewer.data.Const;
import com.elsano.atxremoteviewer.services.ConnectionManager;
import com.elsano.atxremoteviewer.services.DisplayFSM;
import com.syvilix.generalutils.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Find, connect, remote display and flash info, from the app's start, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ControllerTest {
    private BTDrive2StandIn controller;

    @Before public void controllerInRange() {
        controller = Start.controllerInRange();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Start.PERMISSIONS);
    }

    /** A red picture with a blue 4x4 square in its top left corner. */
    private static Bitmap picture() {
        Bitmap picture = Bitmap.createBitmap(16, 12, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        paint(picture, 0, 0, Color.BLUE);
        return picture;
    }

    private static void paint(Bitmap picture, int left, int top, int color) {
        for (int x = left; x < left + 4; x++) {
            for (int y = top; y < top + 4; y++) {
                picture.setPixel(x, y, color);
            }
        }
    }

    private static Bitmap shown(RemoteDisplay display) {
        return display.remoteImage.getDrawable() instanceof BitmapDrawable
                ? ((BitmapDrawable) display.remoteImage.getDrawable()).getBitmap() : null;
    }

    @Test public void findConnectsAndShowsTheScreenTurnedThenItsChanges() {
        Bitmap picture = picture();
        controller.setScreen(picture);
        Onboarding onboarding = Start.launch();
        RemoteDisplay display = Start.find(onboarding, controller);

        assertEquals(Start.CONTROLLER_MAC, Prefs.getInstance().getString("selected_mac", ""));
        assertEquals(Start.CONTROLLER_MAC, Const.BLE_MAC_ADDRESS);
        assertTrue(onboarding.isFinishing());
        idleUntil(() -> shown(display) != null);
        Bitmap first = shown(display);
        assertEquals(12, first.getWidth());
        assertEquals(16, first.getHeight());
        // Turned 90 degrees clockwise: the blue top left corner is now at the top right
        assertEquals(Color.BLUE, first.getPixel(11, 0));
        assertEquals(Color.RED, first.getPixel(0, 0));

        // The bottom left corner turns to the top left, where the difference is drawn
        Bitmap changed = picture.copy(Bitmap.Config.ARGB_8888, true);
        paint(changed, 0, 8, Color.GREEN);
        controller.setScreen(changed);
        idleUntil(() -> shown(display).getPixel(0, 0) == Color.GREEN);
        assertEquals(Color.BLUE, shown(display).getPixel(11, 0));
        assertEquals(Color.RED, shown(display).getPixel(5, 5));
        assertEquals(DisplayFSM.DisplayFSMState.DifferenceReceived, DisplayFSM.getInstance().currentStatus());

        // Back opens Onboarding, which drops that link and, resumed, makes a new one
        display.onBackPressed();
        Start.nextScreen(display, Onboarding.class);
        idleUntil(() -> shadowOf(shadowOf(controller.device).getBluetoothGatts().get(0)).isClosed());
        idleUntil(() -> ConnectionManager.getInstance().isConnected());
        assertEquals(2, shadowOf(controller.device).getBluetoothGatts().size());
    }
}
