/*
 * Tests the stop-estimates screen, started by start with a stop number and name as intent extras.
 * The first test starts a local estimates server on a fixed port that serves files from
 * src/main/assets, and polls with Waits.until because rows arrive asynchronously; the other tests
 * use only the provider. column measures and lays out a list at a fixed size so its row views
 * exist, then joins one text view from each row. assertFavourite checks that the provider and the
 * FAB's icon agree about stop 2101.
 */
package com.alnoria.android.busalicante.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.alnoria.android.busalicante.R;
import com.alnoria.android.busalicante.Waits;
import com.alnoria.android.busalicante.database.BusAlicanteContract.FavoriteBusStops;
import com.sun.net.httpserver.HttpServer;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import server.EstimatesServer;

@RunWith(RobolectricTestRunner.class)
public class BusLinesEstimatedTimeActivityTest {

    /**
     * Extra key for the stop number; the same key with "Name" appended carries the stop's name.
     */
    private static final String KEY = "com.alnoria.tus.fragments.BusLinesEstimatedTime.BusStop";

    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            // A delay of zero frees the port at once for the next test.
            server.stop(0);
        }
    }

    /** Stop 2101: routes 111, 112, 121, 122, 131 and 151 (lines 01, 01, 02, 02, 03, N1). */
    @Test
    public void estimatesShowOneRowPerRouteWithMinutesAndMenuSortsByLine() throws Exception {
        server = EstimatesServer.start(8377, new File("src/main/assets"));
        BusLinesEstimatedTimeActivity activity = start(2101);
        assertEquals("Plaza del Mercado", text(activity.findViewById(R.id.titleBusStop)));
        ListView list = activity.findViewById(android.R.id.list);
        // Six rows, one for each route serving 2101, and the list must also be visible rather than
        // still hidden behind a loading state.
        Waits.until(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() == 6);
        // column adds a space after each row, so six rows of "N min" match the pattern exactly.
        assertTrue(column(list, R.id.fisrt_bus_line_estimate_name).matches("(\\d+ min ){6}"));
        assertTrue(column(list, R.id.second_bus_line_estimate_name).matches("(\\d+ min ){6}"));

        shadowOf(activity).clickMenuItem(R.id.sort_by_lines);
        // Choosing sort by lines stores 1 under sort_estimates_by.
        assertEquals(1, activity.getSharedPreferences("preferencias", 0).getInt("sort_estimates_by", 0));
        // Sorted by line, 01 and 02 each appear twice because each runs two routes through this
        // stop.
        Waits.until(() -> column(list, R.id.bus_line_estimate_number).equals("01 01 02 02 03 N1 "));

        // A stop no route serves: no rows, and the no-estimates text.
        BusLinesEstimatedTimeActivity none = start(9999);
        TextView empty = none.findViewById(R.id.empty_view);
        String expected = none.getString(R.string.no_estimate_available);
        // getText returns a CharSequence, so contentEquals compares it without converting it to a
        // String first.
        Waits.until(() -> empty.getVisibility() == View.VISIBLE && expected.contentEquals(empty.getText()));
    }

    @Test
    public void linesTabListsTheStopsLinesOnceEachByType() {
        BusLinesEstimatedTimeActivity activity = start(2101);
        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(1);
        // Idling runs the page change, which sets the action bar title to the lines label.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.lines), activity.getSupportActionBar().getTitle());
        StickyListHeadersListView lines = activity.findViewById(R.id.list);
        // Four rows: each of 01, 02, 03 and N1 once, however many of its routes stop here.
        Waits.until(() -> lines.getAdapter() != null && lines.getAdapter().getCount() == 4);
        ListView list = lines.getWrappedList();
        assertEquals("01 02 03 N1 ", column(list, R.id.bus_line_number));
        // Row 0 carries the Urbanas header and row 3 the Nocturnas header, so the lines are
        // grouped by type.
        assertEquals("Urbanas", text(list.getChildAt(0).findViewById(R.id.header)));
        assertEquals("Nocturnas", text(list.getChildAt(3).findViewById(R.id.header)));
    }

    @Test
    public void fabTogglesTheFavouriteAndUndoRevertsIt() {
        BusLinesEstimatedTimeActivity activity = start(2101);
        View fab = activity.findViewById(R.id.fab);

        // One click makes 2101 a favourite, and after Waits.undo it is not a favourite again.
        fab.performClick();
        assertFavourite(activity, true);
        Waits.undo();
        assertFavourite(activity, false);

        // Add and then remove leave it not a favourite; undoing the last action, the removal,
        // makes it a favourite again.
        fab.performClick();
        fab.performClick();
        assertFavourite(activity, false);
        Waits.undo();
        assertFavourite(activity, true);
    }

    private static BusLinesEstimatedTimeActivity start(int stop) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BusLinesEstimatedTimeActivity.class)
                .putExtra(KEY, stop)
                .putExtra(KEY + "Name", stop == 2101 ? "Plaza del Mercado" : "?");
        return Robolectric.buildActivity(BusLinesEstimatedTimeActivity.class, intent).setup().get();
    }

    /** The texts of one view of every row, each followed by a space. */
    private static String column(ListView list, int id) {
        // A list creates row views only when it is laid out, so without this step getChildCount
        // would be zero.
        layout(list);
        StringBuilder texts = new StringBuilder();
        // Reads only the rows laid out in the 800 by 2000 area, which hold every row these tests
        // expect.
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.append(text(list.getChildAt(i).findViewById(id))).append(' ');
        }
        return texts.toString();
    }

    /** The provider and the FAB's icon both say whether stop 2101 is a favourite. */
    private static void assertFavourite(BusLinesEstimatedTimeActivity activity, boolean favourite) {
        try (Cursor c = activity.getContentResolver().query(
                FavoriteBusStops.buildUriForId(2101), null, null, null, null)) {
            // A query by stop number returns one row for a favourite and none otherwise.
            assertEquals(favourite ? 1 : 0, c.getCount());
        }
        ImageView fab = activity.findViewById(R.id.fab);
        // getCreatedFromResId gives the drawable resource the icon was loaded from, which shows
        // the FAB's state.
        assertEquals(favourite ? R.drawable.ic_star_white_24dp : R.drawable.ic_star_outline_white_24dp,
                shadowOf(fab.getDrawable()).getCreatedFromResId());
    }

    private static void layout(View list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 2000);
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}
