package com.alnoria.android.busalicante.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.alnoria.android.busalicante.R;
import com.alnoria.android.busalicante.Waits;
import com.alnoria.android.busalicante.database.BusAlicanteContract;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

@RunWith(RobolectricTestRunner.class)
public class BusStopsActivityTest {

    /**
     * Shared prefix; BusLineId, buslinenumber and buslinename are appended to it.
     */
    private static final String KEY = "com.alnoria.tus.fragments.BusStopsFragment.";
    private static final String LINE_01 = "Plaza del Mercado - Hospital General";

    @Test
    public void linesListGroupsByTypeAndTapOpensTheLine() {
        // Written before the main activity is built so its setup reads the version.
        RuntimeEnvironment.getApplication().getSharedPreferences("preferencias", 0).edit()
                .putInt("database_version", 7).commit();
        BusAlicanteMain main = Robolectric.buildActivity(BusAlicanteMain.class).setup().get();
        main.findViewById(R.id.lines_drawer_item).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        StickyListHeadersListView lines = main.findViewById(R.id.list);
        Waits.until(() -> lines.getAdapter() != null && lines.getAdapter().getCount() == 4);
        ListView list = lines.getWrappedList();
        layout(list);
        assertEquals("2 rutas", text(list.getChildAt(0), R.id.number_of_routes));
        assertEquals("1 ruta", text(list.getChildAt(2), R.id.number_of_routes));
        assertEquals("Nocturnas", text(list.getChildAt(3), R.id.header));

        // N1: line id 51, fourth row under the second header.
        shadowOf(main).clearNextStartedActivities();
        // The item id passed with the click comes from the adapter, just as a real tap would
        // supply it.
        list.performItemClick(list.getChildAt(3), 3, list.getAdapter().getItemId(3));
        assertLine(shadowOf(main).getNextStartedActivity(), BusStopsActivity.class, 51, "N1",
                "Paseo del Puerto - Ronda Norte");
    }

    @Test
    public void oneTabPerRouteWithStopsInOrderAndTheirActions() {
        BusStopsActivity activity = start();
        // The tab strip's first child holds one view per tab.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.tabs)).getChildAt(0);
        assertEquals(2, tabs.getChildCount());
        assertEquals(LINE_01, ((TextView) tabs.getChildAt(0)).getText());
        // The second tab is the return route, with the end points swapped.
        assertEquals("Hospital General - Plaza del Mercado", ((TextView) tabs.getChildAt(1)).getText());

        ListView stops = firstPage(activity);
        StringBuilder order = new StringBuilder();
        for (int i = 0; i < stops.getChildCount(); i++) {
            order.append(text(stops.getChildAt(i), R.id.bus_stop_number)).append(' ');
        }
        // Stops of route one in travel order.
        assertEquals("2101 2102 2103 2104 ", order.toString());
        assertEquals("01 | 02 | 03 | N1", text(stops.getChildAt(0), R.id.lines_for_bus_stop));

        // Row 1 is stop 2102, Calle Mayor, and the click passes its number and name to the
        // estimates screen.
        stops.performItemClick(stops.getChildAt(1), 1, stops.getAdapter().getItemId(1));
        Intent stop = shadowOf(activity).getNextStartedActivity();
        assertEquals(BusLinesEstimatedTimeActivity.class.getName(), stop.getComponent().getClassName());
        String key = "com.alnoria.tus.fragments.BusLinesEstimatedTime.BusStop";
        assertEquals(2102, stop.getIntExtra(key, 0));
        assertEquals("Calle Mayor", stop.getStringExtra(key + "Name"));

        // The map menu item forwards the same line extras to the route map.
        shadowOf(activity).clickMenuItem(R.id.action_map);
        assertLine(shadowOf(activity).getNextStartedActivity(), MapRoutesActivity.class, 11, "01", LINE_01);
    }

    @Test
    public void favouriteCheckboxWritesAtOnceAndUndoRevertsIt() {
        BusStopsActivity activity = start();
        ListView stops = firstPage(activity);
        // Row 2 is stop 2103.
        CheckBox box = stops.getChildAt(2).findViewById(R.id.btn_favorite_bus_stop);

        box.performClick();
        assertTrue(isFavourite(2103));
        Waits.undo();
        // Lays the list out again so the rows reflect the reverted state before the checkbox is
        // read.
        layout(stops);
        assertFalse(isFavourite(2103));
        assertFalse(box.isChecked());

        // Checking and then unchecking leave it not a favourite; undo reverts the last action,
        // which leaves it a favourite again.
        box.performClick();
        box.performClick();
        assertFalse(isFavourite(2103));
        Waits.undo();
        layout(stops);
        assertTrue(isFavourite(2103));
        assertTrue(box.isChecked());
    }

    private static BusStopsActivity start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BusStopsActivity.class)
                .putExtra(KEY + "BusLineId", 11)
                .putExtra(KEY + "buslinenumber", "01")
                .putExtra(KEY + "buslinename", LINE_01);
        return Robolectric.buildActivity(BusStopsActivity.class, intent).setup().get();
    }

    private static ListView firstPage(BusStopsActivity activity) {
        // The first fragment in the manager is taken to be the page for the first route.
        ListFragment page = (ListFragment) activity.getSupportFragmentManager().getFragments().get(0);
        ListView stops = page.getListView();
        Waits.until(() -> stops.getAdapter() != null && stops.getAdapter().getCount() == 4);
        layout(stops);
        return stops;
    }

    private static boolean isFavourite(int stop) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                BusAlicanteContract.FavoriteBusStops.buildUriForId(stop), null, null, null, null)) {
            // One row means the stop is a favourite.
            return c.getCount() == 1;
        }
    }

    /**
     * Fixed 800 by 2000 size, large enough for all four stop rows.
     */
    private static void layout(View list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 2000);
    }

    private static void assertLine(Intent intent, Class<?> target, int id, String number, String name) {
        // Checks the target class and all three line extras, so a missing extra shows up as 0 or
        // null.
        assertEquals(target.getName(), intent.getComponent().getClassName());
        assertEquals(id, intent.getIntExtra(KEY + "BusLineId", 0));
        assertEquals(number, intent.getStringExtra(KEY + "buslinenumber"));
        assertEquals(name, intent.getStringExtra(KEY + "buslinename"));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
