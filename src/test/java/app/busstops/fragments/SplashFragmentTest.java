/*
 * Tests the data load on the app's first screen. launch can store a database version, then swaps
 * the AsyncTask executor for pending::add, so tasks started while the activity is built wait in
 * pending. Each test checks the screen before the load, runs the queued task by hand on the test
 * thread, and waits for Continue to become enabled. restoreExecutor installs a single-thread
 * executor after each test so that tasks run again.
 */
package app.busstops.fragments;

import android.content.Context;
import android.database.Cursor;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.alnoria.android.busalicante.R;
import com.alnoria.android.busalicante.Waits;
import com.alnoria.android.busalicante.database.BusAlicanteContract;
import com.alnoria.android.busalicante.ui.activities.BusAlicanteMain;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashFragmentTest {

    /**
     * AsyncTask work queued by the overridden executor, in the order it was submitted.
     */
    private final List<Runnable> pending = new ArrayList<>();

    @After
    public void restoreExecutor() {
        ShadowPausedAsyncTask.overrideExecutor(Executors.newSingleThreadExecutor());
    }

    private BusAlicanteMain launch(Integer storedVersion) {
        Context context = RuntimeEnvironment.getApplication();
        // With null, no version is stored, as on a first install.
        if (storedVersion != null) {
            context.getSharedPreferences("preferencias", 0).edit()
                    .putInt("database_version", storedVersion).commit();
        }
        // The override comes before the activity is built, so the task it starts is captured and
        // not run.
        ShadowPausedAsyncTask.overrideExecutor(pending::add);
        return Robolectric.buildActivity(BusAlicanteMain.class).setup().get();
    }

    @Test
    public void firstLaunchLoadsTheNetworkThenContinueShowsFavourites() {
        BusAlicanteMain activity = launch(null);
        TextView text = activity.findViewById(R.id.text_loading);
        // Before the task runs, the screen shows loading_data, Continue is disabled and the drawer
        // is locked closed.
        assertEquals(activity.getString(R.string.loading_data), text.getText().toString());
        assertFalse(activity.findViewById(R.id.btn_continuar).isEnabled());
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(activity.findViewById(R.id.left_drawer)));

        // Runs the first queued task synchronously on the test thread.
        pending.remove(0).run();
        Waits.until(() -> activity.findViewById(R.id.btn_continuar).isEnabled());
        assertEquals(activity.getString(R.string.loaded_data), text.getText().toString());
        // The load stores version 7.
        assertEquals(7, activity.getSharedPreferences("preferencias", 0).getInt("database_version", -1));
        try (Cursor stops = activity.getContentResolver().query(BusAlicanteContract.BusStops.CONTENT_URI,
                null, null, null, null)) {
            // After the load the stops table holds 13 stops.
            assertEquals(13, stops.getCount());
        }

        activity.findViewById(R.id.btn_continuar).performClick();
        // Gives the fragment change 400 ms of looper time to complete.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame)
                instanceof FavoriteBusStopsFragment);
        // After Continue the drawer is unlocked.
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(activity.findViewById(R.id.left_drawer)));
    }

    @Test
    public void anOlderDatabaseShowsTheUpdateText() {
        // A stored version of 6, below 7, must show update_data instead of loading_data.
        BusAlicanteMain activity = launch(6);
        TextView text = activity.findViewById(R.id.text_loading);
        assertEquals(activity.getString(R.string.update_data), text.getText().toString());
        pending.remove(0).run();
        Waits.until(() -> activity.findViewById(R.id.btn_continuar).isEnabled());
    }
}
