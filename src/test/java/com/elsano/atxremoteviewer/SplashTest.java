/*
 * Tests Splash's permission step. With Bluetooth and fine location already granted it starts
 * Onboarding and finishes. Without them it requests Start.PERMISSIONS with request code 189, and
 * the test answers through onRequestPermissionsResult. Only a full grant opens Onboarding; a
 * denial of either keeps Splash from finishing.
 */
package com.elsano.atxremoteviewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    @Test public void withPermissionsHeldOpensOnboarding() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.ACCESS_FINE_LOCATION);
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        assertEquals(Onboarding.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    /**
     * Launches Splash with nothing granted and checks its request. The results are then paired
     * with Start.PERMISSIONS by position.
     */
    private static Splash launchAndAnswer(int... results) {
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        assertArrayEquals(Start.PERMISSIONS, shadowOf(splash).getLastRequestedPermission().requestedPermissions);
        assertEquals(189, shadowOf(splash).getLastRequestedPermission().requestCode);
        // Consumes any start recorded during launch, so callers see only what the permission
        // result causes.
        shadowOf(splash).getNextStartedActivity();
        splash.onRequestPermissionsResult(189, Start.PERMISSIONS, results);
        return splash;
    }

    @Test public void allGrantedOpensOnboarding() {
        Splash splash = launchAndAnswer(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED);
        assertEquals(Onboarding.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test public void firstGrantedAnotherDeniedAsksAgainForBoth() {
        Splash splash = launchAndAnswer(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED);
        // The last recorded request still names the whole Start.PERMISSIONS array, and Splash does
        // not finish.
        assertArrayEquals(Start.PERMISSIONS, shadowOf(splash).getLastRequestedPermission().requestedPermissions);
        assertFalse(splash.isFinishing());
    }

    @Test public void firstDeniedStays() {
        Splash splash = launchAndAnswer(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED);
        assertArrayEquals(Start.PERMISSIONS, shadowOf(splash).getLastRequestedPermission().requestedPermissions);
        // A denied first permission must start no activity at all.
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
        assertFalse(splash.isFinishing());
    }
}
