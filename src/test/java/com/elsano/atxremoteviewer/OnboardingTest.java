/*
 * Checks Onboarding's step navigation and its exits by calling onFragmentInteraction directly with
 * its action and tag constants. Each call is judged by the title, fragment visibility, the action
 * bar's home-as-up flag, isFinishing and the next started activity recorded by Robolectric. Every
 * test gets its Onboarding from Start.launch after Start.controllerInRange and a permission grant,
 * and it opens on the find step. The avatar test feeds onActivityResult with picked and cropped
 * file URIs and reads getSelectedAvatar.
 */
package com.elsano.atxremoteviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.View;

import com.elsano.atxremoteviewer.fragments.onboarding.OnboardingEnd;
import com.elsano.atxremoteviewer.fragments.onboarding.OnboardingFind;
import com.soundcloud.android.crop.Crop;
import com.soundcloud.android.crop.CropImageActivity;
import com.syvilix.generalutils.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {
    private Onboarding onboarding;

    @Before public void launch() {
        Start.controllerInRange();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Start.PERMISSIONS);
        onboarding = Start.launch();
    }

    /**
     * Pops the next started activity's intent and gives its class name, or null if nothing was
     * started; each call consumes one start.
     */
    private String started() {
        Intent intent = shadowOf(onboarding).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /**
     * True when DISPLAY_HOME_AS_UP is among the support action bar's display options, that is,
     * when the up arrow shows.
     */
    private boolean homeAsUp() {
        return (onboarding.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
    }

    @Test public void opensOnTheFindStep() {
        Fragment find = onboarding.getSupportFragmentManager().findFragmentByTag(Onboarding.FIND_TAG);
        assertTrue(find instanceof OnboardingFind);
        assertTrue(find.isVisible());
        assertEquals(onboarding.getString(R.string.onboarding_find_start),
                ((android.widget.Button) onboarding.findViewById(R.id.onboarding_find)).getText());
        assertEquals(View.GONE, onboarding.findViewById(R.id.onboarding_loading).getVisibility());
        assertFalse(homeAsUp());
    }

    /**
     * Runs pending fragment transactions first, so a show or hide from onFragmentInteraction is
     * applied before visibility is read.
     */
    private Fragment fragment(String tag) {
        onboarding.getSupportFragmentManager().executePendingTransactions();
        return onboarding.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * PREV from find goes to welcome with no up arrow, NEXT from welcome comes back with one, and
     * PREV from welcome finishes the activity.
     */
    @Test public void welcomeAndFindStepsSwitchBackAndForth() {
        onboarding.onFragmentInteraction(Onboarding.PREV, Onboarding.FIND_TAG);
        assertEquals(onboarding.getString(R.string.title_onboarding_welcome), onboarding.title.getText().toString());
        assertTrue(fragment(Onboarding.WELCOME_TAG).isVisible());
        assertFalse(fragment(Onboarding.FIND_TAG).isVisible());
        assertFalse(homeAsUp());
        assertFalse(onboarding.isFinishing());

        onboarding.onFragmentInteraction(Onboarding.NEXT, Onboarding.WELCOME_TAG);
        assertEquals(onboarding.getString(R.string.title_onboarding_find), onboarding.title.getText().toString());
        assertTrue(homeAsUp());
        assertTrue(fragment(Onboarding.FIND_TAG).isVisible());
        assertFalse(fragment(Onboarding.WELCOME_TAG).isVisible());

        onboarding.onFragmentInteraction(Onboarding.PREV, Onboarding.WELCOME_TAG);
        assertTrue(onboarding.isFinishing());
    }

    @Test public void skipAndEndOpenRemoteDisplayWithOnboardingDone() {
        onboarding.onFragmentInteraction(Onboarding.SKIP, Onboarding.FIND_TAG);
        assertEquals(RemoteDisplay.class.getName(), started());
        assertTrue(onboardingDone());
        assertTrue(onboarding.isFinishing());

        // A second activity is built because the first is already finishing.
        Onboarding again = Robolectric.buildActivity(Onboarding.class).setup().get();
        // With all preferences cleared, onboardingDone below can only be true if the END step set
        // the flag again.
        Prefs.getInstance().edit().clear().commit();
        again.onFragmentInteraction(Onboarding.NEXT, Onboarding.END_TAG);
        assertEquals(RemoteDisplay.class.getName(), started());
        assertTrue(onboardingDone());
    }

    /**
     * Reads onboarding_done from the default shared preferences, false when absent; ControllerTest
     * uses it too.
     */
    static boolean onboardingDone() {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getBoolean("onboarding_done", false);
    }

    /**
     * Each action and tag pair here, and the call with an action but no tag, must start nothing,
     * leave the activity open and keep the find title.
     */
    @Test public void unhandledActionsAndTagsDoNothing() {
        onboarding.onFragmentInteraction(Onboarding.SKIP, Onboarding.WELCOME_TAG);
        onboarding.onFragmentInteraction(Onboarding.NEXT, Onboarding.REGISTER_TAG);
        onboarding.onFragmentInteraction(Onboarding.PREV, Onboarding.END_TAG);
        onboarding.onFragmentInteraction(Onboarding.NEXT);
        assertNull(started());
        assertFalse(onboarding.isFinishing());
        assertEquals(onboarding.getString(R.string.title_onboarding_find), onboarding.title.getText().toString());
    }

    /**
     * Opened with from_remote_display true, PREV on the find step finishes rather than going to
     * welcome; a plain back press also finishes.
     */
    @Test public void fromRemoteDisplayPrevAndBackFinish() {
        Intent intent = new Intent(onboarding, Onboarding.class).putExtra("from_remote_display", true);
        Onboarding fromRemote = Robolectric.buildActivity(Onboarding.class, intent).setup().get();
        fromRemote.onFragmentInteraction(Onboarding.PREV, Onboarding.FIND_TAG);
        assertTrue(fromRemote.isFinishing());

        onboarding.onBackPressed();
        assertTrue(onboarding.isFinishing());
    }

    @Test public void welcomeAndEndFragmentsReportNextWithTheirTag() {
        OnboardingEnd end = OnboardingEnd.newInstance();
        onboarding.getSupportFragmentManager().beginTransaction()
                .add(R.id.onboarding_container, end, Onboarding.END_TAG).commitNow();

        onboarding.onFragmentInteraction(Onboarding.PREV, Onboarding.FIND_TAG);
        fragment(Onboarding.WELCOME_TAG).getView().findViewById(R.id.onboarding_next).performClick();
        assertEquals(onboarding.getString(R.string.title_onboarding_find), onboarding.title.getText().toString());

        end.getView().findViewById(R.id.onboarding_next).performClick();
        assertEquals(RemoteDisplay.class.getName(), started());
    }

    @Test public void avatarResultsSetTheSelectedFile() {
        Uri picked = Uri.fromFile(new File("/sdcard/DCIM/picked.jpg"));
        // Request code 490 with RESULT_OK makes the data URI's path the selected avatar as is.
        onboarding.onActivityResult(490, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals("/sdcard/DCIM/picked.jpg", onboarding.getSelectedAvatar().getPath());

        Uri cropped = Uri.fromFile(new File("/sdcard/DCIM/cropped.jpg"));
        // A cancelled crop keeps the previous avatar; only RESULT_OK takes the crop output path.
        onboarding.onActivityResult(Crop.REQUEST_CROP, Activity.RESULT_CANCELED, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, cropped));
        assertEquals("/sdcard/DCIM/picked.jpg", onboarding.getSelectedAvatar().getPath());
        onboarding.onActivityResult(Crop.REQUEST_CROP, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, cropped));
        assertEquals("/sdcard/DCIM/cropped.jpg", onboarding.getSelectedAvatar().getPath());

        // A picture from Crop.REQUEST_PICK is not taken directly: the avatar becomes a file ending
        // in ATF_TEMP_AVATAR.jpg and CropImageActivity is started.
        onboarding.onActivityResult(Crop.REQUEST_PICK, Activity.RESULT_OK, new Intent().setData(picked));
        assertTrue(onboarding.getSelectedAvatar().getPath().endsWith("/ATF_TEMP_AVATAR.jpg"));
        assertEquals(CropImageActivity.class.getName(), started());
    }
}
