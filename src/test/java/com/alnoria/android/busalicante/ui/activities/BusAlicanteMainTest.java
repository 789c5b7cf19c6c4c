/*
 * Drives the main activity's navigation drawer and its first-run behaviour under Robolectric.
 * start writes shared preferences before the activity is built, so setup reads them. tap clicks a
 * drawer item and then advances the main looper past the navigation delay. content returns
 * whatever fragment is in the content frame, and nextStarted takes the next started intent off the
 * queue. Preferences last for the whole test, so a second activity in the same test sees what the
 * first one left behind.
 */
package com.alnoria.android.busalicante.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import app.busstops.fragments.BusLinesFragment;
import app.busstops.fragments.FavoriteBusStopsFragment;
import app.busstops.fragments.NearbyStopsFragment;

import com.alnoria.android.busalicante.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BusAlicanteMainTest {

    /** Database 7 skips the splash; the flags say whether this is the first setup. */
    private static BusAlicanteMain start(boolean firstSetup) {
        // Mode 0 is MODE_PRIVATE, and commit writes synchronously, so the values are stored before
        // buildActivity runs setup.
        RuntimeEnvironment.getApplication().getSharedPreferences("preferencias", 0).edit()
                .putInt("database_version", 7).commit();
        // With firstSetup false, the flags mark setup as already done and keep the Transitfy offer
        // on; with it true, only the database version is set.
        if (!firstSetup) {
            RuntimeEnvironment.getApplication().getSharedPreferences("preferencias", 0).edit()
                    .putBoolean("first_run", false).putBoolean("show_transitfy", true).commit();
        }
        return Robolectric.buildActivity(BusAlicanteMain.class).setup().get();
    }

    /** Taps a drawer item and lets the 300 ms navigation delay pass. */
    private static void tap(BusAlicanteMain activity, int itemId) {
        activity.findViewById(itemId).performClick();
        // 400 ms is past the 300 ms delay, so the posted navigation has run by the time tap
        // returns.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    private static Fragment content(BusAlicanteMain activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static String nextStarted(BusAlicanteMain activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // getNextStartedActivity removes the intent from the queue, so each call checks a new
        // start, and it returns null when nothing was started.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void drawerSwapsFragmentsForFirstThreeItemsAndStartsActivitiesForTheRest() {
        // Without the permission the nearby fragment would open Dexter's request screen.
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        BusAlicanteMain activity = start(false);
        // Lets the initial favourites fragment settle before anything is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(content(activity) instanceof FavoriteBusStopsFragment);

        tap(activity, R.id.lines_drawer_item);
        assertTrue(content(activity) instanceof BusLinesFragment);
        tap(activity, R.id.near_stops_drawer_item);
        assertTrue(content(activity) instanceof NearbyStopsFragment);
        tap(activity, R.id.favorite_drawer_item);
        assertTrue(content(activity) instanceof FavoriteBusStopsFragment);
        // None of the first three items started an activity; they only swapped fragments.
        assertNull(nextStarted(activity));

        tap(activity, R.id.install_transitfy_drawer_item);
        assertEquals(TransitfyActivity.class.getName(), nextStarted(activity));
        tap(activity, R.id.settings_drawer_item);
        assertEquals(PreferenceActivity.class.getName(), nextStarted(activity));
        tap(activity, R.id.about_drawer_item);
        assertEquals(AboutActivity.class.getName(), nextStarted(activity));
        // Opening another screen leaves the content as it was.
        assertTrue(content(activity) instanceof FavoriteBusStopsFragment);
    }

    @Test
    public void aDrawerTapJustBeforeLeavingStillNavigates() {
        start(false);
        // A second activity, built after start has written the preferences; the one returned by
        // start is not used.
        ActivityController<BusAlicanteMain> controller = Robolectric.buildActivity(BusAlicanteMain.class).setup();
        controller.get().findViewById(R.id.lines_drawer_item).performClick();
        // The activity is stopped before the delayed navigation runs, and the looper then passes
        // the delay while it is stopped.
        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        controller.restart().start().resume();
        // After the activity resumes, the lines fragment is in place, so the tap made before
        // stopping was not lost.
        assertTrue(content(controller.get()) instanceof BusLinesFragment);
    }

    @Test
    public void firstSetupOpensTransitfyOnceAndLaterSetupsShowTheDialog() {
        BusAlicanteMain first = start(true);
        // On first setup Transitfy opens directly and no dialog is shown.
        assertEquals(TransitfyActivity.class.getName(), nextStarted(first));
        assertNull(ShadowDialog.getLatestDialog());

        // Built afterwards with the same preferences, this activity starts nothing and shows a
        // dialog instead.
        BusAlicanteMain later = Robolectric.buildActivity(BusAlicanteMain.class).setup().get();
        assertNull(nextStarted(later));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main looper so the positive button's handler can start Transitfy.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(TransitfyActivity.class.getName(), nextStarted(later));
    }
}
