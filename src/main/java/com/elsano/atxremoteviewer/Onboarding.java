/*
 * Runs the onboarding screen: it hosts the find fragment, reacts to the actions that fragments
 * report through onFragmentInteraction, and moves on to RemoteDisplay when a connection succeeds,
 * the user skips, or a flash info broadcast arrives. Each of those exits first stores
 * onboarding_done as true in Prefs and then finishes this activity. When opened from RemoteDisplay
 * with from_remote_display set, it drops any live connection and resets the parser before
 * reconnecting. onResume registers the broadcast receiver and starts a BLE connect when needed,
 * and onPause unregisters it, so the two must stay paired. It also keeps an avatar file, which
 * camera, gallery and crop flows set through onActivityResult.
 */
package com.elsano.atxremoteviewer;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.elsano.atxremoteviewer.core.ATFActivity;
import com.elsano.atxremoteviewer.data.Const;
import com.elsano.atxremoteviewer.data.FlashInfoResponse;
import com.elsano.atxremoteviewer.data.Workshop;
import com.elsano.atxremoteviewer.fragments.onboarding.OnboardingFind;
import com.elsano.atxremoteviewer.fragments.onboarding.OnboardingWelcome;
import com.elsano.atxremoteviewer.helpers.CommParser;
import com.elsano.atxremoteviewer.helpers.Help;
import com.elsano.atxremoteviewer.services.ConnectionManager;
import com.syvilix.generalutils.FragmentInteractionListener;
import com.syvilix.generalutils.Prefs;
import com.syvilix.generalutils.Print;
import com.polidea.rxandroidble.RxBleClient;
import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleDevice;
import com.polidea.rxandroidble.utils.ConnectionSharingAdapter;
import com.soundcloud.android.crop.Crop;
import com.trello.rxlifecycle.android.ActivityEvent;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import rx.Observable;
import rx.subjects.PublishSubject;

public class Onboarding extends ATFActivity implements FragmentInteractionListener {
    /**
     * Tags
     */
    public static final String WELCOME_TAG = "welcome";
    /**
     * FIND_TAG is also the tag fragFind is added under in onCreate. Every tag must equal what a
     * fragment passes as params[0], because onFragmentInteraction switches on that value.
     */
    public static final String FIND_TAG = "find";
    public static final String REGISTER_TAG = "register";
    public static final String CONFIRM_TAG = "confirm";
    public static final String END_TAG = "end";

    /**
     * Fragment interaction actions
     */
    public static final int NEXT = 2;
    /**
     * Action codes are compared with == in onFragmentInteraction, so each value must stay
     * distinct.
     */
    public static final int SKIP = 3;
    public static final int PREV = 5;
    public static final int IMAGE = 6;


    /**
     * Members of the class
     */
    @BindView(R.id.onboarding_container) FrameLayout onboardingContainer;
    @BindView(R.id.title) TextView title;
    @BindView(R.id.toolbar) Toolbar toolbar;
    @BindView(R.id.title_bar) LinearLayout titleBar;

    /**
     * Both fragments are created and added to the container in onCreate, with fragWelcome hidden;
     * the welcome and find branches switch between them with hide and show.
     */
    private OnboardingWelcome fragWelcome;
    private OnboardingFind fragFind;

    /**
     * Holds whatever workshop a caller sets; this class only stores it and returns it.
     */
    private Workshop currentWorkshop;

    /**
     * Each branch of onActivityResult sets this to the latest avatar file, and a successful crop
     * overwrites it with the crop output.
     */
    private File selectedAvatar;
    /**
     * Absolute path of the temp file created for the camera, read back when the camera result with
     * request code 390 arrives.
     */
    private String mCurrentPhotoPath;

    /**
     * True when launched with the from_remote_display extra; it decides the toolbar setup in
     * onCreate and whether PREV from the find fragment finishes the activity.
     */
    private boolean fromRemoteDisplay;

    /**
     * Emitting on this subject ends any connection built by prepareConnectionObservable, through
     * its takeUntil.
     */
    private PublishSubject<Void> disconnectTriggerSubject = PublishSubject.create();
    private Observable<RxBleConnection> connectionObservable;
    /**
     * Stays null when Const.BLE_MAC_ADDRESS is empty, which turns off the automatic connect in
     * onResume.
     */
    private RxBleDevice bleDevice;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set layout
        setContentView(R.layout.activity_onboarding);
        ButterKnife.bind(this);

        String bleAddress = Const.BLE_MAC_ADDRESS;
        // The device is looked up only when an address is configured, and the lookup goes through
        // the client held by ConnectionManager.
        if(!bleAddress.equals("")) bleDevice = ConnectionManager.getInstance().getBleClient().getBleDevice(Const.BLE_MAC_ADDRESS);

        // Check if we are arrived from the remoteDisplay
        fromRemoteDisplay = getIntent().getBooleanExtra("from_remote_display", false);

        // Toolbar setup runs only on a normal start; when returning from RemoteDisplay, the
        // existing link is dropped instead.
        if(!fromRemoteDisplay) {
            /**
             * Set title bar
             */
            toolbar.setTitle("");
            setSupportActionBar(toolbar);

            if(getSupportActionBar() != null) {
                // Hide back button
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                getSupportActionBar().setHomeButtonEnabled(false);
            }
        }
        else {
            // Disconnecting and resetting the parser clears partial data from the previous
            // session, so the next connection starts with an empty buffer.
            if(ConnectionManager.getInstance().isConnected()) {
                ConnectionManager.getInstance().triggerDisconnect();
                CommParser.resetParser(); // Dismiss buffer!

                connectionObservable = prepareConnectionObservable();
            }
        }

        fragWelcome = OnboardingWelcome.newInstance();
        fragFind = OnboardingFind.newInstance();

        // Start with Find fragment
        FragmentManager fragManager = getSupportFragmentManager();
        // fragWelcome is attached hidden and fragFind under FIND_TAG, so the screen opens on the
        // find step.
        fragManager.beginTransaction().add(R.id.onboarding_container, fragWelcome, WELCOME_TAG).hide(fragWelcome)
                .add(R.id.onboarding_container, fragFind, FIND_TAG).commit();


        // A separate RxBleClient is created here for state monitoring and scanning.
        RxBleClient rxBleClient = RxBleClient.create(mActivity);

        // switchMap starts a scan each time the adapter state becomes READY and switches to an
        // empty stream for any other state, which also ends the running scan; results and errors
        // are only logged, and the scan ends when this activity is destroyed.
        rxBleClient.observeStateChanges()
                .switchMap(state -> { // switchMap ensures that if we receive a new state value we will unsubscribe
                    // from the previous scanning Observable
                    switch (state) {
                        case READY:
                            // everything should work
                            return rxBleClient.scanBleDevices();
                        default:
                            return Observable.empty();
                    }
                })
                .compose(bindUntilEvent(ActivityEvent.DESTROY))
                .subscribe(scanResult -> Print.d("----------------------", "Scan success", scanResult.toString(), "----------------------"), throwable -> Print.d("----------------------", "Scan failed", throwable.getMessage(), "----------------------"));
    }

    @Override protected void onResume() {
        super.onResume();

        // Register Broadcast Receiver
        IntentFilter filter = new IntentFilter(Const.BROADCAST_FLASH_INFO);
        // While registered, a flash info broadcast sends the user on to RemoteDisplay.
        registerReceiver(broadcastReceiver, filter);

        // Reconnects automatically when a device is known and no connection is live; the progress
        // indicator stays up until a connect callback dismisses it.
        if(!connectionManager.isConnected() && bleDevice != null) {
            connectionObservable = prepareConnectionObservable();
            showProgress();
            connectBLE();
        }
    }

    /**
     * Builds a connection stream for bleDevice without subscribing to it.
     * establishConnection(false) asks for a direct connection rather than auto-connect, takeUntil
     * ends it when disconnectTriggerSubject emits, bindUntilEvent ends it at onPause, and
     * ConnectionSharingAdapter lets several subscribers share one connection instead of opening
     * new ones. Requires bleDevice to be non-null.
     */
    private Observable<RxBleConnection> prepareConnectionObservable() {
        return bleDevice
                .establishConnection(false)
                .takeUntil(disconnectTriggerSubject)
                .compose(bindUntilEvent(ActivityEvent.PAUSE))
                .compose(new ConnectionSharingAdapter());
    }

    /**
     * Resets the parser and drops any existing link before asking ConnectionManager to connect, so
     * leftover bytes from an earlier session are not parsed as new data. The second callback
     * dismisses the progress indicator. The third dismisses it and shows an error dialog:
     * Bluetooth settings if the adapter is off, otherwise retry or quit.
     */
    private void connectBLE() {
        CommParser.resetParser();
        connectionManager.triggerDisconnect();

        connectionManager.connect(
                () -> {},
                this::dismissProgress,
                () -> {
                    // Dismiss progress
                    dismissProgress();

                    BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();

                    // A null adapter means the device has no Bluetooth, so that case falls through
                    // to the general connection error dialog rather than the settings prompt.
                    if(btAdapter != null && !btAdapter.isEnabled()) {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
                        dialog.setMessage(mActivity.getResources().getString(R.string.bluetooth_not_enabled));
                        dialog.setPositiveButton(mActivity.getResources().getString(R.string.open_settings), (clickedDialog, which) -> {
                            Intent myIntent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                            mActivity.startActivity(myIntent);
                        });
                        dialog.setNegativeButton(mActivity.getString(R.string.cancel), (clickedDialog, which) -> {});

                        // Show dialog
                        dialog.show();
                    }
                    else {
                        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(mActivity);
                        builder.setMessage(getString(R.string.home_error_connecting_bt));
                        builder.setPositiveButton(getString(R.string.home_error_connecting_bt_retry), (dialog, which) -> {
                            // Retry repeats the onResume sequence and builds a new stream rather
                            // than reusing the old one.
                            connectionObservable = prepareConnectionObservable();
                            showProgress();
                            connectBLE();
                        });
                        builder.setNegativeButton(getString(R.string.home_error_connecting_bt_quit), (dialog, which) -> finish());

                        builder.create().show();
                    }
                },
                () -> {
                }
        );
    }

    /**
     * Matches the registration in onResume; unregistering a receiver that is not registered
     * throws, so the two calls must stay balanced.
     */
    @Override protected void onPause() {
        super.onPause();

        // Unregister Broadcast Receiver
        unregisterReceiver(broadcastReceiver);
    }

    /**
     * Routes a fragment action by the tag in params[0] and the action code. Calls with no params,
     * unknown tags, or an action a tag does not handle do nothing. For example, (NEXT, FIND_TAG)
     * starts the connection, while (SKIP, FIND_TAG) goes straight to RemoteDisplay.
     */
    @Override public void onFragmentInteraction(int action, Object... params) {
        if(params.length != 0) {
            String fragTag = params[0].toString();
            switch(fragTag) {
                case WELCOME_TAG:
                    // Going from welcome to find swaps the visible fragment and turns the toolbar
                    // back button on.
                    if(action == NEXT) {
                        // Title
                        title.setText(getString(R.string.title_onboarding_find));

                        // Hide Welcome fragment
                        getSupportFragmentManager().beginTransaction().hide(fragWelcome).show(fragFind).commit();

                        // Enable back button
                        if(getSupportActionBar() != null) {
                            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                            getSupportActionBar().setHomeButtonEnabled(true);
                        }
                    }
                    else if(action == PREV) {
                        finish();
                    }
                    break;
                case FIND_TAG:
                    if(action == NEXT) {
                        // The second callback opens RemoteDisplay. The third shows a dialog whose
                        // retry hands control back to fragFind.retryConnection and whose quit
                        // finishes the activity.
                        ConnectionManager.getInstance().connect(
                            () -> {},
                            () -> {
                                Print.d("Connect callback", "progress shown");

                                Prefs.getInstance().edit().putBoolean("onboarding_done", true).apply();

                                Intent remoteDisplayIntent = new Intent(mActivity, RemoteDisplay.class);
                                startActivity(remoteDisplayIntent);
                                finish();
                            },
                            () -> {
                                Print.d("Connection failure callback", "progress dismissed");

                                // Something is wrong!
                                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(mActivity);
                                builder.setMessage(getString(R.string.home_error_connecting_bt));
                                builder.setPositiveButton(getString(R.string.home_error_connecting_bt_retry), (dialog, which) -> {
                                    // Reset fragment
                                    fragFind.retryConnection();
                                });
                                builder.setNegativeButton(getString(R.string.home_error_connecting_bt_quit), (dialog, which) -> {
                                    // Finish activity
                                    finish();
                                });

                                builder.create().show();
                            },
                            () -> {
                                Print.d("Connection finished callback", "progress dismissed");
                            }
                        );
                    }
                    else if(action == SKIP) {
                        // navigate to "RemoteDisplay" activity
                        Prefs.getInstance().edit().putBoolean("onboarding_done", true).apply();

                        // Skipping needs no connection: it marks onboarding as done and opens
                        // RemoteDisplay directly.
                        Intent intent = new Intent(mActivity, RemoteDisplay.class);
                        startActivity(intent);
                        finish();
                    }
                    else if(action == PREV) {
                        // When opened from RemoteDisplay, back just closes the activity. Otherwise
                        // the welcome fragment is shown again and the back button is hidden.
                        if(fromRemoteDisplay) {
                            finish();
                        }
                        else {
                            // Title
                            title.setText(getString(R.string.title_onboarding_welcome));

                            // Show Welcome fragment
                            getSupportFragmentManager().beginTransaction().hide(fragFind).show(fragWelcome).commit();

                            if(getSupportActionBar() != null) {
                                // Hide back button
                                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                                getSupportActionBar().setHomeButtonEnabled(false);
                            }
                        }
                    }
                    break;
                // The register and confirm tags are accepted but trigger nothing.
                case REGISTER_TAG:
                    break;
                case CONFIRM_TAG:
                    break;
                case END_TAG:
                    // The end step leads to RemoteDisplay the same way skipping does.
                    if(action == NEXT) {
                        // navigate to "RemoteDisplay" activity
                        Prefs.getInstance().edit().putBoolean("onboarding_done", true).apply();

                        Intent intent = new Intent(mActivity, RemoteDisplay.class);
                        startActivity(intent);
                        finish();
                    }
                    break;
            }
        }
    }

    /**
     * Finishes first, then reports PREV with the welcome tag, whose branch also calls finish. As a
     * result, back always closes this screen rather than stepping between fragments.
     */
    @Override public void onBackPressed() {
        System.out.println("finish?");
        finish();
        onFragmentInteraction(PREV, WELCOME_TAG);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar home button behaves the same as the system back button.
            case android.R.id.home:
                // ActionBar's Back button
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public Workshop getCurrentWorkshop() {
        return currentWorkshop;
    }

    public void setCurrentWorkshop(Workshop currentWorkshop) {
        this.currentWorkshop = currentWorkshop;
    }

    /**
     * Returns null until a branch of onActivityResult has set a file.
     */
    public File getSelectedAvatar() {
        return selectedAvatar;
    }

    /**
     * Every photo source ends with selectedAvatar pointing at the latest file. A camera shot
     * (request 390) is cropped square in place, a picked image (Crop.REQUEST_PICK) is cropped into
     * a fixed external storage file, and a finished crop (Crop.REQUEST_CROP) replaces the value
     * with the crop output path. Results other than RESULT_OK leave the previous value unchanged.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 390:
                if (resultCode == RESULT_OK) {
                    // We've taken a photo, now we have to crop it

                    selectedAvatar = new File(mCurrentPhotoPath);

                    // Source and destination are the same file, so the crop overwrites the camera
                    // photo; its result comes back as Crop.REQUEST_CROP.
                    Crop.of(Uri.fromFile(selectedAvatar), Uri.fromFile(selectedAvatar)).asSquare().start(mActivity);
                }
                break;
            case Crop.REQUEST_CROP:
                if (resultCode == RESULT_OK) {
                    selectedAvatar = new File(Crop.getOutput(data).getPath());
                }
                break;
            // The path part of the returned URI is used directly as a file path.
            case 490:
                if (resultCode == RESULT_OK) {
                    // We've selected a photo from the gallery
                    Uri selectedImage = data.getData();

                    // Set the selected image
                    selectedAvatar = new File(selectedImage.getPath());
                }
                break;
            case Crop.REQUEST_PICK:
                if (resultCode == RESULT_OK) {
                    // Every pick writes to the same fixed file name, so a new crop replaces the
                    // previous one.
                    selectedAvatar = new File(Environment.getExternalStorageDirectory() + "/ATF_TEMP_AVATAR.jpg");

                    Crop.of(data.getData(), Uri.fromFile(selectedAvatar)).asSquare().start(mActivity);
                }
                break;
        }
    }

    /**
     * When any of the camera, fine location or storage permissions is missing, it requests them
     * with code 190 and goes no further on this call. Otherwise it shows a list dialog: item 1
     * opens the gallery picker, item 2 closes the dialog, and any other index takes a camera
     * photo.
     */
    private void getPhoto() {
        boolean permissionGranted = Help.hasPermissions(mActivity, Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if(!permissionGranted) {
            ActivityCompat.requestPermissions(mActivity, new String[] {
                    Manifest.permission.CAMERA,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, 190);
        }
        else {
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(mActivity, android.R.layout.simple_list_item_1);

            builder.setAdapter(arrayAdapter, (dialog, which) -> {
                switch (which) {
                    default:
                        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // Ensure that there's a camera activity to handle the intent
                        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                            // Create the File where the photo should go
                            File photoFile = null;
                            // If the temp file cannot be created, the camera is not started and
                            // nothing is reported.
                            try {
                                photoFile = createImageFile();
                            } catch (IOException ex) {
                                // Error occurred while creating the File
                            }
                            // Continue only if the File was successfully created
                            if (photoFile != null) {
                                // The camera app writes into this content URI; the authority
                                // string must match a FileProvider declared in the manifest, or
                                // getUriForFile throws.
                                Uri photoURI = FileProvider.getUriForFile(this,
                                        "com.elsano.atfdoctor.externalfileprovider",
                                        photoFile);
                                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                                // Request code 390 routes the result to the first case of
                                // onActivityResult.
                                startActivityForResult(takePictureIntent, 390);
                            }
                        }
                        break;
                    case 1:
                        // Gallery
                        Crop.pickImage(mActivity);
                        break;
                    case 2:
                        dialog.dismiss();
                        break;
                }
            });

            builder.create().show();
        }
    }

    /**
     * Creates an empty .jpg in the app's external pictures directory. Its name is the prefix
     * JPEG_, a yyyyMMdd_HHmmss timestamp and an underscore, then random digits added by
     * createTempFile, so two calls in the same second still get different files. Throws
     * IOException when the file cannot be created.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Remember the path for the camera result
        mCurrentPhotoPath = image.getAbsolutePath();
        return image;
    }

    /**
     * Runs for Const.BROADCAST_FLASH_INFO while the activity is resumed. It needs a parcelable
     * response extra, and a missing one throws instead of continuing. Any received response marks
     * onboarding as done and opens RemoteDisplay; the response contents are not read.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            FlashInfoResponse response = intent.getParcelableExtra("response");

            if(response == null) throw new NullPointerException("Last Flash Info Response is null!");

            Prefs.getInstance().edit().putBoolean("onboarding_done", true).apply();

            Intent remoteDisplayIntent = new Intent(mActivity, RemoteDisplay.class);
            startActivity(remoteDisplayIntent);
            finish();
        }
    };
}
