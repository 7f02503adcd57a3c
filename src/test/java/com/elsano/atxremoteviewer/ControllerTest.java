/*
 * Each test takes the controller object made in the @Before method by Start.controllerInRange,
 * with Start.PERMISSIONS granted to the application, and sets its public fields (screen picture,
 * link refusal, echo, channel values) first. It then works the app through Onboarding,
 * RemoteDisplay and ConnectionManager. Its checks read views, dialogs, preferences, Robolectric's
 * Bluetooth scanner and GATT shadows, and the DisplayFSM and ConnectionManager singletons. The
 * controller answers from its own radio thread, so every wait goes through idleUntil with a
 * condition to poll. Some tests put Start.CONTROLLER_MAC into the static Const.BLE_MAC_ADDRESS
 * before launch, so that Onboarding tries a link as soon as it resumes instead of waiting for
 * Find.
 */
package com.elsano.atxremoteviewer;

import static com.elsano.atxremoteviewer.Start.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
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

import com.elsano.atxremoteviewer.data.AnalogValResponse;
import com.elsano.atxremoteviewer.data.Const;
import com.elsano.atxremoteviewer.data.DisplayLCDResponse;
import com.elsano.atxremoteviewer.data.FlashInfoResponse;
import com.elsano.atxremoteviewer.data.IODigitValResponse;
import com.elsano.atxremoteviewer.data.PowerValResponse;
import com.elsano.atxremoteviewer.interfaces.ConnectionManagerCallbacks;
import com.elsano.atxremoteviewer.services.ConnectionManager;
import com.elsano.atxremoteviewer.services.DisplayFSM;
import com.syvilix.generalutils.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Find, connect, remote display and flash info, from the app's start, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ControllerTest {
    /**
     * The controller for the current test; its replies are computed from its public fields, so
     * tests set those before the app asks.
     */
    private BTDrive2StandIn controller;

    /**
     * Runs before every test, so each one starts with a new controller and with Start.PERMISSIONS
     * already granted to the application.
     */
    @Before public void controllerInRange() {
        controller = Start.controllerInRange();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Start.PERMISSIONS);
    }

    /** A red picture with a blue 4x4 square in its top left corner. */
    private static Bitmap picture() {
        // The picture is 16 wide and 12 high, so a quarter turn shows up as swapped dimensions, 12
        // by 16, in the first test.
        Bitmap picture = Bitmap.createBitmap(16, 12, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        paint(picture, 0, 0, Color.BLUE);
        return picture;
    }

    /**
     * Fills the 4 by 4 square whose top left pixel is (left, top). The bitmap must be mutable, and
     * left+3 and top+3 must stay inside it, since setPixel throws otherwise.
     */
    private static void paint(Bitmap picture, int left, int top, int color) {
        for (int x = left; x < left + 4; x++) {
            for (int y = top; y < top + 4; y++) {
                picture.setPixel(x, y, color);
            }
        }
    }

    /**
     * Gives the bitmap RemoteDisplay's remoteImage draws now, or null while it holds no drawable
     * or one that is not a BitmapDrawable, so idleUntil can poll for the first frame.
     */
    private static Bitmap shown(RemoteDisplay display) {
        return display.remoteImage.getDrawable() instanceof BitmapDrawable
                ? ((BitmapDrawable) display.remoteImage.getDrawable()).getBitmap() : null;
    }

    @Test public void findConnectsAndShowsTheScreenTurnedThenItsChanges() {
        Bitmap picture = picture();
        controller.setScreen(picture);
        Onboarding onboarding = Start.launch();
        RemoteDisplay display = Start.find(onboarding, controller);

        // A successful find is expected to store the address in two places: the preferences under
        // selected_mac and the static Const.BLE_MAC_ADDRESS.
        assertEquals(Start.CONTROLLER_MAC, Prefs.getInstance().getString("selected_mac", ""));
        assertEquals(Start.CONTROLLER_MAC, Const.BLE_MAC_ADDRESS);
        assertTrue(onboarding.isFinishing());
        assertTrue(OnboardingTest.onboardingDone());
        assertTrue(display.toolbar.getNavigationIcon() != null);
        // Right after RemoteDisplay opens, the newest dialog is a ProgressDialog; the waits below
        // need both a first frame and that dialog closed.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        idleUntil(() -> shown(display) != null);
        idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        Bitmap first = shown(display);
        // A clockwise quarter turn sends source pixel (x, y) of the 16x12 picture to (11 - y, x).
        // Width and height become 12 and 16, and the blue square moves from (0..3, 0..3) to
        // (8..11, 0..3).
        assertEquals(12, first.getWidth());
        assertEquals(16, first.getHeight());
        // Turned 90 degrees clockwise: the blue top left corner is now at the top right
        assertEquals(Color.BLUE, first.getPixel(11, 0));
        assertEquals(Color.RED, first.getPixel(0, 0));

        // Once the machine asks for differences, the bottom left corner turns to the top left,
        // where the difference is drawn
        idleUntil(() -> DisplayFSM.getInstance().currentStatus() == DisplayFSM.DisplayFSMState.DifferenceReceived);
        // The copy is made mutable so paint can draw on it. The green square at (0..3, 8..11)
        // lands, turned, at (11 - y, x) = (0..3, 0..3).
        Bitmap changed = picture.copy(Bitmap.Config.ARGB_8888, true);
        paint(changed, 0, 8, Color.GREEN);
        controller.setScreen(changed);
        // Once green appears, the next two checks show that the blue corner and a red pixel at (5,
        // 5) are still there: only the changed region was redrawn.
        idleUntil(() -> shown(display).getPixel(0, 0) == Color.GREEN);
        assertEquals(Color.BLUE, shown(display).getPixel(11, 0));
        assertEquals(Color.RED, shown(display).getPixel(5, 5));
        assertEquals(DisplayFSM.DisplayFSMState.DifferenceReceived, DisplayFSM.getInstance().currentStatus());

        // Back opens Onboarding, which drops that link and, resumed, makes a new one
        display.onBackPressed();
        Start.nextScreen(display, Onboarding.class);
        // The first GATT made for the device must end up closed and a second one connected, which
        // leaves exactly two GATTs recorded on the device.
        idleUntil(() -> shadowOf(shadowOf(controller.device).getBluetoothGatts().get(0)).isClosed());
        idleUntil(() -> ConnectionManager.getInstance().isConnected());
        assertEquals(2, shadowOf(controller.device).getBluetoothGatts().size());
    }

    private static Button findButton(Onboarding onboarding) {
        return onboarding.findViewById(R.id.onboarding_find);
    }

    /**
     * True while the default adapter's scanner shadow records at least one active
     * BluetoothLeScanner scan, whoever started it.
     */
    private static boolean scanning() {
        return !shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().isEmpty();
    }

    @Test public void tapWhileScanningStopsTheScan() {
        Onboarding onboarding = Start.launch();
        findButton(onboarding).performClick();
        idleUntil(ControllerTest::scanning);
        // A single filter of the running scan must match both the controller's advertised name and
        // its service UUID.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().stream()
                .flatMap(scan -> scan.scanFilters().stream())
                .anyMatch(filter -> BTDrive2StandIn.NAME.equals(filter.getDeviceName())
                        && BTDrive2StandIn.SERVICE.equals(filter.getServiceUuid().getUuid())));
        assertEquals(View.VISIBLE, onboarding.findViewById(R.id.onboarding_loading).getVisibility());
        // While scanning, Find shows the stop label, and tapping it again is what ends the scan.
        assertEquals(onboarding.getString(R.string.onboarding_find_stop), findButton(onboarding).getText());

        findButton(onboarding).performClick();
        idleUntil(() -> !scanning());
        assertEquals(View.GONE, onboarding.findViewById(R.id.onboarding_loading).getVisibility());
        assertEquals(onboarding.getString(R.string.onboarding_find_start), findButton(onboarding).getText());
    }

    /**
     * With the adapter disabled the scan cannot start, so the screen must return to its idle look:
     * loading hidden and the start label back.
     */
    @Test public void failedScanPutsTheFindButtonBack() {
        Onboarding onboarding = Start.launch();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        findButton(onboarding).performClick();
        idleUntil(() -> onboarding.findViewById(R.id.onboarding_loading).getVisibility() == View.GONE);
        assertEquals(onboarding.getString(R.string.onboarding_find_start), findButton(onboarding).getText());
    }

    /**
     * Only STATE_ON leaves the shadow adapter enabled. The broadcast then tells any receiver the
     * app registered for ACTION_STATE_CHANGED about the new state.
     */
    private static void bluetoothTurns(int state) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(state == BluetoothAdapter.STATE_ON);
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        idleUntil(() -> true);
    }

    @Test public void destroyedOnboardingStopsItsScans() {
        // The activity is built here rather than through Start.launch, so the test holds the
        // ActivityController it needs to pause, stop and destroy it.
        ActivityController<Onboarding> screen = Robolectric.buildActivity(Onboarding.class).setup();
        // Bluetooth coming back on starts Onboarding's own scan, and Find starts the other
        bluetoothTurns(BluetoothAdapter.STATE_OFF);
        bluetoothTurns(BluetoothAdapter.STATE_ON);
        findButton(screen.get()).performClick();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The wait checks two shadow lists, BluetoothLeScanner scans and legacy BluetoothAdapter
        // LE scan callbacks. Both must be non-empty before destroy, so the check afterwards is
        // against scans that really ran.
        idleUntil(() -> scanning() && !shadowOf(adapter).getLeScanCallbacks().isEmpty());

        screen.pause().stop().destroy();
        idleUntil(() -> !scanning() && shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }

    @Test public void refusedLinkOffersRetryWhichScansAgain() {
        controller.setScreen(picture());
        // Set before the advertisement, so the link that follows fails and the
        // home_error_connecting_bt dialog appears.
        controller.refuseLink = true;
        Onboarding onboarding = Start.launch();
        findButton(onboarding).performClick();
        idleUntil(ControllerTest::scanning);
        controller.advertise();
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(onboarding.getString(R.string.home_error_connecting_bt), shadowOf(dialog).getMessage());

        // Cleared before the positive button is pressed, so the advertisement after the new scan
        // leads to an accepted link and on to RemoteDisplay.
        controller.refuseLink = false;
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(ControllerTest::scanning);
        assertEquals(onboarding.getString(R.string.onboarding_find_stop), findButton(onboarding).getText());
        controller.advertise();
        Start.nextScreen(onboarding, RemoteDisplay.class);
    }

    @Test public void reconnectOnResumeRefusedOffersQuit() {
        controller.refuseLink = true;
        // A known address with links refused makes launch alone try to connect. The failure
        // dialog's negative button carries the quit label and must finish Onboarding.
        Const.BLE_MAC_ADDRESS = Start.CONTROLLER_MAC;
        Onboarding onboarding = Start.launch();
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(onboarding.getString(R.string.home_error_connecting_bt_quit), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Start.idleUntil(() -> true);
        assertTrue(onboarding.isFinishing());
    }

    @Test public void reconnectOnResumeWithBluetoothOffOffersItsSettings() {
        Const.BLE_MAC_ADDRESS = Start.CONTROLLER_MAC;
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        Onboarding onboarding = Start.launch();
        // This dialog is a support-library AlertDialog, which ShadowAlertDialog does not track, so
        // the test finds it through ShadowDialog's latest dialog.
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Start.idleUntil(() -> true);
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(onboarding).getNextStartedActivity().getAction());
    }

    /** Resumed with a known controller, Onboarding shows progress and connects. */
    private Onboarding reconnected() {
        Const.BLE_MAC_ADDRESS = Start.CONTROLLER_MAC;
        Onboarding onboarding = Start.launch();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        // notifying turns true only when the app writes the enable value to the notify
        // characteristic's descriptor. Waiting for it and for the closed progress dialog means the
        // link is ready before Start.linkAnswers.
        idleUntil(() -> controller.notifying && !progress.isShowing());
        Start.linkAnswers();
        assertTrue(ConnectionManager.getInstance().isConnected());
        return onboarding;
    }

    @Test public void flashInfoIsStoredAndLeadsOnToRemoteDisplay() {
        // The controller joins these three values with newlines into its flash info reply. Each
        // must come back under its own preference key, and the device name through
        // getLastFlashReceived.
        controller.softwareVersion = "SW 2.14";
        controller.serialNumber = "SN0042";
        controller.deviceName = "ATX-7";
        Onboarding onboarding = reconnected();
        // Here Onboarding moves on to RemoteDisplay after flash info is requested; Find is never
        // tapped.
        ConnectionManager.getInstance().getFlashInfo();
        Start.nextScreen(onboarding, RemoteDisplay.class);
        assertTrue(OnboardingTest.onboardingDone());
        assertEquals("SW 2.14", Prefs.getInstance().getString("last_software_version", ""));
        assertEquals("SN0042", Prefs.getInstance().getString("last_serial_number", ""));
        assertEquals("ATX-7", Prefs.getInstance().getString("last_device", ""));
        assertEquals("ATX-7", ConnectionManager.getInstance().getLastFlashReceived().getDevice());
    }

    /** Keeps the last value each callback was given. */
    static class Recorder implements ConnectionManagerCallbacks {
        /**
         * The fields are volatile, so a value set by a callback on another thread is seen by the
         * test's idleUntil polls; null means not received yet.
         */
        volatile Integer machineType;
        volatile AnalogValResponse analog;
        volatile PowerValResponse power;
        volatile IODigitValResponse io;
        volatile FlashInfoResponse flash;

        @Override public void onFlashInfoReceived(FlashInfoResponse response) { flash = response; }
        @Override public void onParamReceived(int type) { machineType = type; }
        @Override public void onAnalogReceived(AnalogValResponse response) { analog = response; }
        @Override public void onPowerReceived(PowerValResponse response) { power = response; }
        @Override public void onDigitalIOReceived(IODigitValResponse response) { io = response; }
        /**
         * Display, PWM and debug IO callbacks are ignored; PWM and output settings are checked
         * through the later power and IO replies.
         */
        @Override public void onDisplayReceived(DisplayLCDResponse response) {}
        @Override public void onPwmReceived() {}
        @Override public void onDebugIoReceived() {}
    }

    @Test public void commandsReachTheCallbacksWithTheControllersValues() {
        controller.machineType = 7;
        // The reply's mask gets bits 0, 3, 4, 5 and 11, that is 0x839. Channel 5 travels as one
        // byte and the others as two, high first, so -120 goes as FF 88 and reads back as -120.
        controller.analogChannels.put(0, -120);
        controller.analogChannels.put(3, 1500);
        controller.analogChannels.put(4, 2500);
        controller.analogChannels.put(5, 85);
        controller.analogChannels.put(11, 300);
        // In the reply's order Mot1, Mot2, EV1 to EV6, Vin, index 8 is Vin.
        controller.powerValues[8] = 240;
        controller.inputLevel = 0xA005;
        reconnected();
        ConnectionManager manager = ConnectionManager.getInstance();
        Recorder recorder = new Recorder();
        manager.setCallbacks(recorder);

        // An echo of the request is not taken for the reply
        controller.echo = true;
        manager.getParam();
        idleUntil(() -> recorder.machineType != null);
        assertEquals(7, (int) recorder.machineType);
        // Echo is switched off again, so the later replies arrive without a copy of their request
        // ahead of them.
        controller.echo = false;

        manager.getAnalEx();
        idleUntil(() -> recorder.analog != null);
        assertEquals(-120, recorder.analog.getS_peso_olio_nuovo());
        assertEquals(1500, recorder.analog.getUs_press_PS1());
        assertEquals(2500, recorder.analog.getUs_press_PS2());
        assertEquals(85, recorder.analog.getC_temp_olio());
        assertEquals(300, recorder.analog.getS_velocita_po_esausto());
        // A channel left out of the map is absent from the mask and reads as 0.
        assertEquals(0, recorder.analog.getUs_rpm_ventola());

        // setPwm is not awaited on its own. The power reply that follows must carry 40 and 60
        // back, which shows the setting reached the controller before the request.
        manager.setPwm(40, 60);
        manager.getAnalPower();
        idleUntil(() -> recorder.power != null);
        assertEquals(240, recorder.power.getUsVin());
        assertEquals(40, recorder.power.getUcDC_Mot1());
        assertEquals(60, recorder.power.getUcDC_Mot2());

        // Sets outputs under mask 0x0F; the IO reply must show the result as both the output and
        // the real output level, next to the input level.
        manager.debugIoDigital(0x0F);
        manager.getIoDigitalEx();
        idleUntil(() -> recorder.io != null);
        assertEquals(0xA005, recorder.io.getUlInputLevel());
        assertEquals(0x0F, recorder.io.getUlOutput());
        assertEquals(0x0F, recorder.io.getUlOutputRealLevel());
    }
}
