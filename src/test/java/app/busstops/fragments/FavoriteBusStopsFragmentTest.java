/*
 * Robolectric tests of the favourites list inside BusAlicanteMain. showFavorites marks the
 * database as current, inserts three favourite stops through the content provider, builds the
 * activity and waits until the list shows three rows. The tests then read rows, tap one, swipe
 * rows away or stop and restart the activity. swipeAway feeds a horizontal drag as raw touch
 * events and checks that the stop is already gone from the provider and that the delete dialog
 * names it. favouriteCount queries the provider for one stop, and assertRow compares a row's three
 * texts.
 */
package app.busstops.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alnoria.android.busalicante.R;
import com.alnoria.android.busalicante.Waits;
import com.alnoria.android.busalicante.database.BusAlicanteContract.FavoriteBusStops;
import com.alnoria.android.busalicante.ui.activities.BusAlicanteMain;
import com.alnoria.android.busalicante.ui.activities.BusLinesEstimatedTimeActivity;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Hosted as the app does: BusAlicanteMain with the database loaded shows this fragment first. */
@RunWith(RobolectricTestRunner.class)
public class FavoriteBusStopsFragmentTest {

    /**
     * Prefix of the intent extra keys; the tests append "BusStop" and "BusStopName".
     */
    private static final String EXTRA = "com.alnoria.tus.fragments.BusLinesEstimatedTime.";

    private Application app;
    private ActivityController<BusAlicanteMain> controller;
    private BusAlicanteMain activity;
    private ListView list;

    @Before
    public void showFavorites() {
        app = RuntimeEnvironment.getApplication();
        // Version 7 is what SplashFragmentTest expects to be stored after a load, so here the app
        // treats its data as already loaded.
        app.getSharedPreferences("preferencias", 0).edit().putInt("database_version", 7)
                .putBoolean("show_transitfy", true).commit();
        // The stops are inserted unsorted, so the row order checked later (2104, 2109, 2112) has
        // to come from the list's own sorting.
        for (int stop : new int[] {2112, 2104, 2109}) {
            ContentValues values = new ContentValues();
            values.put("favorite_bus_stop", stop);
            app.getContentResolver().insert(FavoriteBusStops.CONTENT_URI, values);
        }
        controller = Robolectric.buildActivity(BusAlicanteMain.class).setup();
        activity = controller.get();
        // Advances the main looper's clock by 400 ms so that delayed tasks posted during setup run
        // before the fragment is looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        list = ((FavoriteBusStopsFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.content_frame)).getListView();
        // The rows arrive asynchronously; this runs the looper until all three are laid out.
        Waits.until(() -> list.getChildCount() == 3);
    }

    @Test
    public void listsFavouritesByStopNumberWithNamesAndLines() {
        assertRow(0, "2104", "Hospital General", "01");
        assertRow(1, "2109", "Playa de Levante", "02");
        // A stop served by several lines shows them joined by " | ".
        assertRow(2, "2112", "Parque de la Alameda", "01 | 03 | N1");
        // With rows present, the empty view must be hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.empty_view).getVisibility());
    }

    @Test
    public void returningToTheScreenKeepsTheList() {
        // Takes the same activity through stop and restart without recreating it; afterwards the
        // adapter must still hold all three stops.
        controller.pause().stop().restart().start();
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(View.GONE, activity.findViewById(R.id.empty_view).getVisibility());
    }

    @Test
    public void tapOpensEstimatesForThatStop() {
        // Position 1 holds stop 2109, since the list is sorted by stop number.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(BusLinesEstimatedTimeActivity.class.getName(), started.getComponent().getClassName());
        // The default 0 is no stop number, so a missing extra fails here.
        assertEquals(2109, started.getIntExtra(EXTRA + "BusStop", 0));
        assertEquals("Playa de Levante", started.getStringExtra(EXTRA + "BusStopName"));
    }

    @Test
    public void swipeDeletesAndPositiveButtonPutsTheStopBack() {
        // swipeAway has already deleted 2104; the positive button must insert it again.
        MaterialDialog dialog = swipeAway(0, 2104, "Hospital General");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals(1, favouriteCount(2104));
        // After the reinsert, the list reloads to three rows, and 2104 sorts back to the first
        // position.
        Waits.until(() -> list.getChildCount() == 3);
        assertRow(0, "2104", "Hospital General", "01");
    }

    @Test
    public void swipeDeletesAndNegativeButtonLeavesItDeleted() {
        MaterialDialog dialog = swipeAway(1, 2109, "Playa de Levante");
        dialog.getActionButton(DialogAction.NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals(0, favouriteCount(2109));
        // Only two rows remain once the deletion is kept.
        assertEquals(2, list.getChildCount());
    }

    /** Drags a row two thirds of the list's width to the right; returns the dialog it shows. */
    private MaterialDialog swipeAway(int position, int stop, String name) {
        View row = list.getChildAt(position);
        // The touch stays at the row's vertical middle, so the drag is purely horizontal.
        float y = row.getTop() + row.getHeight() / 2f;
        // For a list 300 px wide the points are 10, 40, 110 and 210, a drag of 200 px, two thirds
        // of the width.
        float[] xs = {10, 40, 10 + list.getWidth() / 3f, 10 + list.getWidth() * 2 / 3f};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE,
                MotionEvent.ACTION_UP};
        // Every event shares one down time, which makes them one gesture; the event times step by
        // 50 ms: 0, 50, 100, 150.
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < xs.length; i++) {
            MotionEvent event = MotionEvent.obtain(down, down + 50 * i, actions[i], xs[i], y, 0);
            list.dispatchTouchEvent(event);
            // The obtained event goes back to the pool once the list has handled it.
            event.recycle();
        }
        // Runs the work posted by the gesture, which deletes the stop and shows the dialog.
        shadowOf(Looper.getMainLooper()).idle();
        // The stop is gone from the provider before the user picks a button in the dialog.
        assertEquals(0, favouriteCount(stop));
        MaterialDialog dialog = (MaterialDialog) ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("DELETE_STOPS")).getDialog();
        assertTrue(dialog.isShowing());
        // The dialog's first list item is the swiped stop's name.
        assertEquals(name, dialog.getListView().getAdapter().getItem(0).toString());
        return dialog;
    }

    private int favouriteCount(int stop) {
        // try-with-resources closes the cursor after the count is read.
        try (Cursor c = app.getContentResolver().query(FavoriteBusStops.buildUriForId(stop),
                null, null, null, null)) {
            return c.getCount();
        }
    }

    private void assertRow(int position, String number, String name, String lines) {
        View row = list.getChildAt(position);
        assertEquals(number, text(row, R.id.bus_stop_number));
        assertEquals(name, text(row, R.id.bus_stop_name));
        assertEquals(lines, text(row, R.id.lines_for_bus_stop));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
