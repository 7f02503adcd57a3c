/*
 * Holds the BLE link to the controller through RxAndroidBle. connect() opens a shared connection
 * observable that ends when the disconnect trigger fires. Once connected, it subscribes to
 * notifications on the read characteristic and appends every chunk to CommParser's buffer. Each
 * request method writes a CommParser-built frame to the write characteristic, but only while
 * isConnected() holds, so calls made before connect() are skipped because bleDevice is still null.
 * Replies arrive through notifications, not through the write results. Flash info is cached, saved
 * to preferences and broadcast, and the static instance and callbacks are shared, so the newest
 * manager wins.
 */
package com.elsano.atxremoteviewer.services;

import android.content.Intent;
import android.graphics.Bitmap;

import com.elsano.atxremoteviewer.RemoteDisplay;
import com.elsano.atxremoteviewer.core.ATFActivity;
import com.elsano.atxremoteviewer.data.AnalogValResponse;
import com.elsano.atxremoteviewer.data.Const;
import com.elsano.atxremoteviewer.data.DisplayLCDResponse;
import com.elsano.atxremoteviewer.data.FlashInfoResponse;
import com.elsano.atxremoteviewer.data.IODigitValResponse;
import com.elsano.atxremoteviewer.data.PowerValResponse;
import com.elsano.atxremoteviewer.helpers.CommParser;
import com.elsano.atxremoteviewer.helpers.HexString;
import com.elsano.atxremoteviewer.interfaces.ConnectionManagerCallbacks;
import com.syvilix.generalutils.Function;
import com.syvilix.generalutils.Prefs;
import com.syvilix.generalutils.Print;
import com.polidea.rxandroidble.RxBleClient;
import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleDevice;
import com.polidea.rxandroidble.utils.ConnectionSharingAdapter;

import java.util.UUID;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;

/**
 * Performs BLE connections with external peripherals
 */

public class ConnectionManager implements ConnectionManagerCallbacks {

    /**
     * Reached from DisplayFSM.step through getInstance, so the display requests go to the most
     * recently built manager.
     */
    private static ConnectionManager instance;
    /**
     * Serves as the context for the BLE client and broadcasts, and as the RemoteDisplay target in
     * displayImage.
     */
    private ATFActivity handleActivity;
    /**
     * Static, so setCallbacks on any manager affects every manager, and each new constructor
     * resets it to that new manager.
     */
    private static ConnectionManagerCallbacks callbacks;
    private DisplayFSM displayFSM;

    private RxBleClient bleClient;
    private Observable<RxBleConnection> connectionObservable;
    private RxBleDevice bleDevice;
    /**
     * Emitting on this subject ends the connection through takeUntil in
     * prepareConnectionObservable. It is made once per manager, so it also ends connections opened
     * by later connect() calls.
     */
    private PublishSubject<Void> disconnectTriggerSubject = PublishSubject.create();

    /**
     * Notifications are read from the first characteristic, and every command frame is written to
     * the second.
     */
    private UUID characteristicUUIDRead;
    private UUID characteristicUUIDWrite;

    /**
     * Null until the first flash info reply has been handled.
     */
    private FlashInfoResponse lastFlashReceived;

    /**
     * Instantiates BLE connection against external peripherals
     * @param activity Starter activity for the task
     */
    public ConnectionManager(ATFActivity activity) {
        instance = this; // Open possibility for external calls to ConnectionManager
        // Any callback target set on an earlier manager is dropped here.
        callbacks = this;
        handleActivity = activity;
        bleClient = RxBleClient.create(handleActivity);
        characteristicUUIDRead = UUID.fromString("569a2000-b87f-490c-92cb-11ba5ea5167c");
        characteristicUUIDWrite = UUID.fromString("569a2001-b87f-490c-92cb-11ba5ea5167c");


        // Building the DisplayFSM also makes it DisplayFSM's static instance, which step() then
        // pairs with this manager.
        displayFSM = new DisplayFSM();
    }

    /**
     * Returns null if no manager has been built yet.
     */
    public static ConnectionManager getInstance() {
        return instance;
    }

    public RxBleClient getBleClient() {
        return bleClient;
    }

    public void setCallbacks(ConnectionManagerCallbacks newcallbacks) {
        callbacks = newcallbacks;
    }

    public ConnectionManagerCallbacks getCallbacks() {
        return callbacks;
    }

    /**
     * Method called whenever the ConnectionManager is requested from a different activity
     * @param activity Activity in multiple activity context
     */
    public void updateHandleActivity(ATFActivity activity) {
        // Later broadcasts and displayImage calls go to this activity instead of the previous one.
        handleActivity = activity;
    }


    /**
     * Connect to the BLE
     * @param onSubscribe Called when the connection is subscribed
     * @param onConnect Called when the connection is established
     * @param onConnectionFailure Called when the connection fails
     * @param onConnectionFinished Called when the connection completes
     */
    public void connect(Function onSubscribe, Function onConnect, Function onConnectionFailure, Function onConnectionFinished) {
        // The device is looked up again on each connect, and isConnected reads its state from this
        // reference.
        bleDevice = bleClient.getBleDevice(Const.BLE_MAC_ADDRESS);

        // Built once for each connect. The request methods reuse it, and the sharing adapter lets
        // them write over the same open link instead of opening a new connection each time.
        connectionObservable = prepareConnectionObservable();

        // Connection work is subscribed on the IO scheduler, while onConnect and the failure and
        // finish callbacks run on the main thread.
        connectionObservable
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .doOnSubscribe(onSubscribe::call)
                .subscribe(characteristic -> {

                    // Runs before the state check below, so it fires even if the device is no
                    // longer CONNECTED by then.
                    onConnect.call();

                    // Notifications are set up only when the device reports CONNECTED at this
                    // moment.
                    if (isConnected()) {

                        Print.d("Connected, proceed registering notifications [KK]");

                        // Second subscriber to the shared observable, using the same link.
                        // setupNotification emits an inner observable of byte arrays, and flatMap
                        // flattens it so each packet reaches onNotificationReceived.
                        connectionObservable
                                .flatMap(rxBleConnection -> rxBleConnection.setupNotification(characteristicUUIDRead))
                                .doOnNext(notificationObservable -> {
                                })
                                .flatMap(notificationObservable -> notificationObservable)
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribeOn(Schedulers.io())
                                .subscribe(this::onNotificationReceived, this::onNotificationSetupFailure);
                    }
                }, throwable -> {

                    Print.d("connect onError");

                    // Guarded so that an exception thrown by the caller's failure callback is
                    // logged instead of escaping the Rx error handler.
                    try {
                        throwable.printStackTrace();
                        onConnectionFailure.call();
                    } catch (Exception ex) {
                        Print.wtf(ex.getMessage());
                    }

                    connectionObservable.unsubscribeOn(Schedulers.io());

                }, onConnectionFinished::call);
    }

    /**
     * Method exposed to disconnect from BLE
     */
    public void triggerDisconnect() {
        // The value is ignored because only the emission matters. takeUntil then ends the
        // connection stream for all its subscribers.
        disconnectTriggerSubject.onNext(null);
    }


    /**
     * Builds the shared connection observable, ended by the disconnect trigger
     * @return Connection observable
     */
    private Observable<RxBleConnection> prepareConnectionObservable() {

        // autoConnect is true, so RxAndroidBle waits for the device to come into range instead of
        // failing at once. The sharing adapter keeps one physical connection while any subscriber
        // is attached.
        return bleDevice
                .establishConnection(true)
                .takeUntil(disconnectTriggerSubject)
                .compose(new ConnectionSharingAdapter());
    }

    /**
     * A reply may span several notifications, so each chunk is appended to CommParser's buffer
     * rather than handled on its own.
     */
    private void onNotificationReceived(byte[] bytes) {
        CommParser.appendBuffer(bytes);
    }

    private void onGetFlashInfoReceived(byte[] bytes) {
        System.out.println("onGetFlashInfoReceived ---->");
        System.out.println(HexString.bytesToHex(bytes));
        CommParser.appendBuffer(bytes);
    }

    private void onGetParamReceived(byte[] bytes) {
        System.out.println("onGetParamReceived ---->");
        System.out.println(HexString.bytesToHex(bytes));
        CommParser.appendBuffer(bytes);
    }

    private void onGetAnalExReceived(byte[] bytes) {
        System.out.println("onGetAnalExReceived ---->");
        System.out.println(HexString.bytesToHex(bytes));
        CommParser.appendBuffer(bytes);
    }

    private void onGetAnalPowerReceived(byte[] bytes) {
        System.out.println("onGetAnalPowerReceived ---->");
        System.out.println(HexString.bytesToHex(bytes));
        CommParser.appendBuffer(bytes);
    }

    private void onGetIoDigitalExReceived(byte[] bytes) {
        System.out.println("onGetIoDigitalExReceived ---->");
        System.out.println(HexString.bytesToHex(bytes));
        CommParser.appendBuffer(bytes);
    }

    private void onDebugIoDigitalReceived(byte[] bytes) {
        System.out.println("onDebugIoDigitalReceived ---->");
        System.out.println(HexString.bytesToHex(bytes));
        CommParser.appendBuffer(bytes);
    }

    private void onSetPwmReceived(byte[] bytes) {
        System.out.println("onSetPwmReceived ---->");
        System.out.println(HexString.bytesToHex(bytes));
        CommParser.appendBuffer(bytes);
    }

    private void onGetDisplayMetaReceived(byte[] bytes) {
        System.out.println("onGetDisplayMetaReceived ---->");
        System.out.println(HexString.bytesToHex(bytes));
        CommParser.appendBuffer(bytes);
    }

    /**
     * bleDevice is checked because it is only set by connect().
     */
    private void onNotificationSetupFailure(Throwable throwable) {
        if (bleDevice != null)
            Print.d("Connection state: " + bleDevice.getConnectionState());
        throwable.printStackTrace();
    }

    public boolean isConnected() {
        // False before the first connect() because bleDevice is null, and false in any state other
        // than CONNECTED.
        return bleDevice != null && bleDevice.getConnectionState() == RxBleConnection.RxBleConnectionState.CONNECTED;
    }

    /**
     * Writes the flash-info request only when connected, and write errors are ignored. The answer
     * comes back as a notification and ends up in onFlashInfoReceived through the parser.
     */
    public void getFlashInfo() {
        if (isConnected()) {
            System.out.println("GET FLASH INFO ---->");
            connectionObservable
                    .flatMap(rxBleConnection -> rxBleConnection.writeCharacteristic(characteristicUUIDWrite, CommParser.getFlashInfo()))
                    .subscribe(characteristicValue -> {
                        // Characteristic value confirmed.
                    }, throwable -> {
                    });
        }
    }

    /**
     * Same pattern as getFlashInfo, with the parameter request frame.
     */
    public void getParam() {
        if (isConnected()) {
            System.out.println("GET PARAM ---->");
            connectionObservable
                    .flatMap(rxBleConnection -> rxBleConnection.writeCharacteristic(characteristicUUIDWrite, CommParser.getParam()))
                    .subscribe(characteristicValue -> {
                        // Characteristic value confirmed.
                    }, throwable -> {
                    });
        }
    }

    /**
     * Same pattern, requesting the extended analog values.
     */
    public void getAnalEx() {
        if (isConnected()) {
            System.out.println("GET ANALEX ---->");
            connectionObservable
                    .flatMap(rxBleConnection -> rxBleConnection.writeCharacteristic(characteristicUUIDWrite, CommParser.getValAnalExtended()))
                    .subscribe(characteristicValue -> {
                        // Characteristic value confirmed.
                    }, throwable -> {
                    });
        }
    }

    /**
     * Same pattern, requesting the power analog values.
     */
    public void getAnalPower() {
        if (isConnected()) {
            System.out.println("GET ANALPOWER ---->");
            connectionObservable
                    .flatMap(rxBleConnection -> rxBleConnection.writeCharacteristic(characteristicUUIDWrite, CommParser.getValAnalPower()))
                    .subscribe(characteristicValue -> {
                        // Characteristic value confirmed.
                    }, throwable -> {
                    });
        }
    }

    /**
     * Same pattern, requesting the extended digital I/O values.
     */
    public void getIoDigitalEx() {
        if (isConnected()) {
            System.out.println("GET IO DIGITALEX ---->");
            connectionObservable
                    .flatMap(rxBleConnection -> rxBleConnection.writeCharacteristic(characteristicUUIDWrite, CommParser.getIoDigitalEx()))
                    .subscribe(characteristicValue -> {
                        // Characteristic value confirmed.
                    }, throwable -> {
                    });
        }
    }

    /**
     * outputLevel is captured by the lambda and passed as-is to CommParser's frame builder when
     * the write runs.
     */
    public void debugIoDigital(int outputLevel) {
        if (isConnected()) {
            System.out.println("DEBUG IO DIGITAL ---->");
            connectionObservable
                    .flatMap(rxBleConnection -> rxBleConnection.writeCharacteristic(characteristicUUIDWrite, CommParser.setDebugIODigitalExtended(outputLevel)))
                    .subscribe(characteristicValue -> {
                        // Characteristic value confirmed.
                    }, throwable -> {
                    });
        }
    }

    /**
     * Both pump values are passed as-is to CommParser's PWM test frame.
     */
    public void setPwm(Integer pump1, Integer pump2) {
        if (isConnected()) {
            System.out.println("SET PWM ---->");
            connectionObservable
                    .flatMap(rxBleConnection -> rxBleConnection.writeCharacteristic(characteristicUUIDWrite, CommParser.testSetPwm(pump1, pump2)))
                    .subscribe(characteristicValue -> {
                        // Characteristic value confirmed.
                    }, throwable -> {
                    });
        }
    }

    /**
     * DisplayFSM calls this with (true, true, false, false, 0) in Begin for a full frame. Later
     * states use (true, true, true, true, 0), so the controller replies only if the image changed,
     * and then only with the difference.
     */
    public void getDisplayMeta(boolean getInfo, boolean getData, boolean onlyIfChanged, boolean onlyDifference, int position) {
        if (isConnected()) {
            System.out.println("GET DISPLAY META ---->");
            connectionObservable
                    .flatMap(rxBleConnection -> rxBleConnection.writeCharacteristic(characteristicUUIDWrite, CommParser.getDisplayLCDMetadata(getInfo, getData, onlyIfChanged, onlyDifference, position)))
                    .subscribe(characteristicValue -> {
                        // Characteristic value confirmed.
                    }, throwable -> {
                    });
        }
    }

    /**
     * Precondition: handleActivity must be a RemoteDisplay when this runs, or the cast throws
     * ClassCastException. The state is passed along so the activity can tell a full frame from a
     * difference.
     */
    public void displayImage(Bitmap image, DisplayFSM.DisplayFSMState state) {
        ((RemoteDisplay) handleActivity).updateImage(image, state);
    }

    /**
     * Caches the reply for getLastFlashReceived and stores serial number, device and software
     * version under "last_*" keys. apply() writes those asynchronously, and the whole response is
     * then broadcast on BROADCAST_FLASH_INFO through the current activity.
     */
    @Override
    public void onFlashInfoReceived(FlashInfoResponse response) {
        lastFlashReceived = response;

        Prefs.getInstance().edit()
                .putString("last_serial_number", lastFlashReceived.getSerialNumber())
                .putString("last_device", lastFlashReceived.getDevice())
                .putString("last_software_version", lastFlashReceived.getSoftwareVersion())
                .apply();

        Intent intent = new Intent(Const.BROADCAST_FLASH_INFO);
        intent.putExtra("response", response);
        handleActivity.sendBroadcast(intent);
    }

    public FlashInfoResponse getLastFlashReceived() {
        return lastFlashReceived;
    }

    @Override
    public void onParamReceived(int machineType) {
    }

    @Override
    public void onAnalogReceived(AnalogValResponse response) {
    }

    @Override
    public void onPowerReceived(PowerValResponse response) {
    }

    @Override
    public void onDigitalIOReceived(IODigitValResponse response) {
    }

    @Override
    public void onDisplayReceived(DisplayLCDResponse response) {

    }

    @Override
    public void onPwmReceived() {
    }

    @Override
    public void onDebugIoReceived() {
    }
}
