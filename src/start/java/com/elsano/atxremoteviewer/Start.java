/*
 * Starts the app in its host, Robolectric, with the stand-in BTDrive2 controller in range, and
 * prints each screen that comes to the front: Splash answers its permission prompt with grant as a
 * user would, Onboarding's Find is tapped, and RemoteDisplay shows the controller's screen.
 * Run: mvn -q test -Dtest=Start. The host steps below are the ones the tests take too.
 */
package com.elsano.atxremoteviewer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import btdrive2.BTDrive2StandIn;

import com.elsano.atxremoteviewer.data.Const;
import com.elsano.atxremoteviewer.helpers.CommParser;
import com.elsano.atxremoteviewer.interfaces.ConnectionManagerCallbacks;
import com.elsano.atxremoteviewer.services.ConnectionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class Start {
    public static final String CONTROLLER_MAC = "C0:FF:EE:00:20:02";
    public static final String[] PERMISSIONS = {Manifest.permission.BLUETOOTH, Manifest.permission.ACCESS_FINE_LOCATION};
    /** Where screens are printed; null in the tests. */
    private static PrintStream screens;

    @Test public void run() {
        // The screens alone go to the console; the app's own chatter on System.out is dropped.
        screens = System.out;
        System.setOut(new PrintStream(new ByteArrayOutputStream()));
        BTDrive2StandIn controller = controllerInRange();
        controller.setScreen(picture(160, 120));
        Onboarding onboarding = launch();
        RemoteDisplay display = find(onboarding, controller);
        idleUntil(() -> display.remoteImage.getDrawable() instanceof BitmapDrawable);
        Bitmap shown = ((BitmapDrawable) display.remoteImage.getDrawable()).getBitmap();
        screens.println("RemoteDisplay shows the controller's 160x120 screen turned 90 degrees: "
                + shown.getWidth() + "x" + shown.getHeight());
    }

    /** Bluetooth on, location on, a fresh parser and no controller chosen; the stand-in in range. */
    public static BTDrive2StandIn controllerInRange() {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        Const.BLE_MAC_ADDRESS = "";
        CommParser.resetParser();
        return new BTDrive2StandIn(adapter, CONTROLLER_MAC);
    }

    /** Launches Splash and answers its prompt with grant; returns the Onboarding it opens. */
    public static Onboarding launch() {
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        describe(splash);
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        if (request != null) {
            shadowOf(splash).getNextStartedActivity(); // the prompt, answered here
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
            int[] granted = new int[request.requestedPermissions.length];
            java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        }
        return nextScreen(splash, Onboarding.class);
    }

    /** Taps Find, lets the controller advertise to the scan, and returns the RemoteDisplay it opens. */
    public static RemoteDisplay find(Onboarding onboarding, BTDrive2StandIn controller) {
        onboarding.findViewById(R.id.onboarding_find).performClick();
        describe(onboarding);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        idleUntil(() -> !shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().isEmpty());
        controller.advertise();
        // A user opens nothing faster than the link answers
        idleUntil(() -> controller.notifying && shadowOf(onboarding).peekNextStartedActivity() != null);
        linkAnswers();
        return nextScreen(onboarding, RemoteDisplay.class);
    }

    /**
     * Asks for the machine type until an answer comes through. The controller sees notifications
     * turned on before the app listens to them, and what it notifies in between is lost, as on a
     * radio; this answer takes one notification, so it is lost whole or not at all.
     */
    public static void linkAnswers() {
        ConnectionManager manager = ConnectionManager.getInstance();
        ConnectionManagerCallbacks own = manager.getCallbacks();
        AtomicBoolean answered = new AtomicBoolean();
        manager.setCallbacks((ConnectionManagerCallbacks) Proxy.newProxyInstance(Start.class.getClassLoader(),
                new Class<?>[]{ConnectionManagerCallbacks.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onParamReceived")) answered.set(true);
                    return null;
                }));
        long[] nextAsk = {0};
        idleUntil(() -> {
            if (!answered.get() && System.currentTimeMillis() > nextAsk[0]) {
                manager.getParam();
                nextAsk[0] = System.currentTimeMillis() + 500;
            }
            return answered.get();
        });
        manager.setCallbacks(own);
    }

    /** Waits for the activity to start the given screen, then creates and resumes that screen. */
    public static <T extends Activity> T nextScreen(Activity from, Class<T> screen) {
        idleUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent.getComponent() == null || !screen.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + screen.getName() + ", opened " + intent);
        }
        T next = Robolectric.buildActivity(screen, intent).setup().get();
        describe(next);
        return next;
    }

    /** Runs the main looper until the condition holds, for twenty seconds at most. */
    public static void idleUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("condition not reached in time");
            }
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A picture of coloured bands with a white frame. */
    public static Bitmap picture(int width, int height) {
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        int[] bands = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW};
        Paint paint = new Paint();
        for (int i = 0; i < bands.length; i++) {
            paint.setColor(bands[i]);
            canvas.drawRect(i * width / bands.length, 0, (i + 1) * width / bands.length, height, paint);
        }
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(0, 0, width - 1, height - 1, paint);
        return picture;
    }

    /** Prints the screen: its activity and the texts, buttons and images a user sees. */
    public static void describe(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        if (screens == null) {
            return;
        }
        screens.println("== " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finishing)" : ""));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null && activity instanceof Splash) {
            screens.println("   asks for " + String.join(", ", request.requestedPermissions));
        }
        describe(activity.getWindow().getDecorView(), "   ");
    }

    private static void describe(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            screens.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable) {
            Bitmap image = ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
            screens.println(indent + view.getClass().getSimpleName() + " image " + image.getWidth() + "x" + image.getHeight());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
