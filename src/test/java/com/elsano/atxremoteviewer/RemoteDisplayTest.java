/*
 * Reaches RemoteDisplay through Onboarding's SKIP step with no link made. Every test then reads
 * the shadow's next started activity to check that it is Onboarding and carries
 * from_remote_display set to true.
 */
package com.elsano.atxremoteviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.elsano.atxremoteviewer.services.DisplayFSM;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** RemoteDisplay without a link: back, home and resume lead to Onboarding. */
@RunWith(RobolectricTestRunner.class)
public class RemoteDisplayTest {

    private static ActivityController<RemoteDisplay> skipToRemoteDisplay() {
        Start.controllerInRange();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Start.PERMISSIONS);
        Onboarding onboarding = Start.launch();
        onboarding.onFragmentInteraction(Onboarding.SKIP, Onboarding.FIND_TAG);
        Intent intent = shadowOf(onboarding).getNextStartedActivity();
        // RemoteDisplay is built from the very intent Onboarding started, so it sees the same
        // extras.
        return Robolectric.buildActivity(RemoteDisplay.class, intent).setup();
    }

    private static void assertOpensOnboardingFromRemoteDisplay(RemoteDisplay display) {
        Intent intent = shadowOf(display).getNextStartedActivity();
        assertEquals(Onboarding.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("from_remote_display", false));
    }

    /**
     * Resuming alone already starts Onboarding, yet RemoteDisplay stays open; only pausing moves
     * DisplayFSM to Stopped.
     */
    @Test public void resumingWithoutLinkOpensOnboardingAndPauseStopsTheFsm() {
        ActivityController<RemoteDisplay> controller = skipToRemoteDisplay();
        RemoteDisplay display = controller.get();
        assertOpensOnboardingFromRemoteDisplay(display);
        assertFalse(display.isFinishing());

        controller.pause();
        assertEquals(DisplayFSM.DisplayFSMState.Stopped, DisplayFSM.getInstance().currentStatus());
    }

    @Test public void backAndHomeOpenOnboardingAndFinish() {
        RemoteDisplay display = skipToRemoteDisplay().get();
        // Drops the Onboarding start made on resume, so the next check sees only the one caused by
        // back.
        shadowOf(display).getNextStartedActivity();
        display.onBackPressed();
        assertOpensOnboardingFromRemoteDisplay(display);
        assertTrue(display.isFinishing());

        RemoteDisplay other = skipToRemoteDisplay().get();
        shadowOf(other).getNextStartedActivity();
        // clickMenuItem returns whether the item was handled, and home must be.
        assertTrue(shadowOf(other).clickMenuItem(android.R.id.home));
        assertOpensOnboardingFromRemoteDisplay(other);
        assertTrue(other.isFinishing());
    }
}
