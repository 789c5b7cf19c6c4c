/*
 * Drives the stop search screen under Robolectric. A query typed into the toolbar's SearchView
 * fills the result list, and the helpers wait for that list, lay it out at a fixed size and read
 * stop numbers, names, lines and favourite boxes from its rows. The tests cover name and number
 * matching, the first-search, empty and list views, favourite toggling with Undo, opening a stop,
 * and keeping the query across recreation. Favourites are checked straight through the content
 * resolver, so a test sees what a box stored, not just what it shows.
 */
package com.alnoria.android.busalicante.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.alnoria.android.busalicante.R;
import com.alnoria.android.busalicante.Waits;
import com.alnoria.android.busalicante.database.BusAlicanteContract.FavoriteBusStops;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    private static SearchActivity start() {
        return Robolectric.buildActivity(SearchActivity.class).setup().get();
    }

    private static SearchView searchView(SearchActivity activity) {
        return (SearchView) ((Toolbar) activity.findViewById(R.id.toolbar_actionbar)).getMenu()
                .findItem(R.id.action_search).getActionView();
    }

    /** Types the query, waits for the list and returns the stop numbers it shows. */
    private static String search(SearchActivity activity, String query) {
        // Passing false changes the text without submitting it, so the results must come from the
        // text change alone.
        searchView(activity).setQuery(query, false);
        return rows(activity);
    }

    private static String rows(SearchActivity activity) {
        ListView list = activity.findViewById(R.id.searchList);
        // Results arrive after setQuery returns, so the rows are read only once the list is shown.
        Waits.until(() -> list.getVisibility() == View.VISIBLE);
        layout(list);
        StringBuilder numbers = new StringBuilder();
        // Only rows that were laid out are counted, so a result list taller than the 1600 pixels
        // would be cut short.
        for (int i = 0; i < list.getChildCount(); i++) {
            numbers.append(text(list, i, R.id.bus_stop_number)).append(' ');
        }
        // trim drops the space after the last number, so three rows give "2102 2106 2110" and no
        // rows give an empty string.
        return numbers.toString().trim();
    }

    private static void layout(ListView list) {
        // A ListView makes its row views only when laid out. An exact 800 by 1600 size gives room
        // for every row these tests expect, up to the four rows for " 211 ".
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 1600);
    }

    private static String text(ListView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    private static CheckBox box(ListView list, int row) {
        return list.getChildAt(row).findViewById(R.id.btn_favorite_bus_stop);
    }

    /**
     * A stop counts as a favourite when its own favourites URI returns any row. The cursor is
     * closed by the try-with-resources block.
     */
    private static boolean isFavorite(SearchActivity activity, int stop) {
        try (Cursor c = activity.getContentResolver().query(
                FavoriteBusStops.buildUriForId(stop), null, null, null, null)) {
            return c.getCount() > 0;
        }
    }

    @Test
    public void nameAndNumberFragmentsFindStopsAndATapOpensTheStop() {
        SearchActivity activity = start();
        ContentValues favorite = new ContentValues();
        // Stop 2106 is stored as a favourite before searching, so its box in the second row must
        // come up checked while the other two stay clear.
        favorite.put("favorite_bus_stop", 2106);
        activity.getContentResolver().insert(FavoriteBusStops.CONTENT_URI, favorite);

        // Lowercase "calle" finds stops named "Calle ...", so name matching here ignores case.
        assertEquals("2102 2106 2110", search(activity, "calle"));
        ListView list = activity.findViewById(R.id.searchList);
        assertEquals("Calle Mayor", text(list, 0, R.id.bus_stop_name));
        assertEquals("01 | 03", text(list, 0, R.id.lines_for_bus_stop));
        assertFalse(box(list, 0).isChecked());
        assertTrue(box(list, 1).isChecked());
        assertFalse(box(list, 2).isChecked());

        // Tapping the third row must open BusLinesEstimatedTimeActivity with that row's stop
        // number and name as extras. -1 is the default that would show if the number extra were
        // missing.
        list.performItemClick(list.getChildAt(2), 2, list.getItemIdAtPosition(2));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(BusLinesEstimatedTimeActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(2110, started.getIntExtra("com.alnoria.tus.fragments.BusLinesEstimatedTime.BusStop", -1));
        assertEquals("Calle de las Huertas",
                started.getStringExtra("com.alnoria.tus.fragments.BusLinesEstimatedTime.BusStopName"));

        // The spaces around the query are ignored and the digits match inside stop numbers, so "
        // 211 " lists 2110 to 2113.
        assertEquals("2110 2111 2112 2113", search(activity, " 211 "));
    }

    @Test
    public void emptyQueryShowsFirstSearchViewAndMatchlessOneTheEmptyView() {
        SearchActivity activity = start();
        View list = activity.findViewById(R.id.searchList);
        View empty = activity.findViewById(R.id.empty_view);
        View first = activity.findViewById(R.id.first_search_view);
        assertEquals(View.VISIBLE, first.getVisibility());
        search(activity, "Plaza");
        // Any query with results hides the first-search view.
        assertEquals(View.GONE, first.getVisibility());

        // "zzz" matches no stop, so the empty view appears while both the list and the loading
        // indicator stay hidden.
        searchView(activity).setQuery("zzz", false);
        Waits.until(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.loadingList).getVisibility());

        // A blank query counts as no query. The checks follow with no wait, so the views must
        // switch back to the first-search view at once.
        searchView(activity).setQuery("  ", false);
        assertEquals(View.VISIBLE, first.getVisibility());
        assertEquals(View.GONE, empty.getVisibility());
        assertEquals(View.GONE, list.getVisibility());
    }

    @Test
    public void favouriteBoxWritesAtOnceAndUndoRevertsIt() {
        SearchActivity activity = start();
        search(activity, "Mayor");
        ListView list = activity.findViewById(R.id.searchList);

        box(list, 0).performClick();
        assertTrue(isFavorite(activity, 2102));
        // Undo changes the stored favourite, and the row is laid out again before its box is read.
        Waits.undo();
        layout(list);
        assertFalse(isFavorite(activity, 2102));
        assertFalse(box(list, 0).isChecked());

        // The other way: unchecking a favourite removes it, and Undo puts it back.
        box(list, 0).performClick();
        // The first click made 2102 a favourite again. This second click removes it, which is the
        // change the next Undo must revert.
        box(list, 0).performClick();
        assertFalse(isFavorite(activity, 2102));
        Waits.undo();
        layout(list);
        assertTrue(isFavorite(activity, 2102));
        assertTrue(box(list, 0).isChecked());
    }

    @Test
    public void queryAndResultsSurviveRecreation() {
        ActivityController<SearchActivity> controller =
                Robolectric.buildActivity(SearchActivity.class).setup();
        search(controller.get(), "Playa");

        // recreate tears down the activity and builds a new one. The query text and the single
        // "Playa" row must show up in the new instance, which is read through controller.get().
        controller.recreate();
        assertEquals("Playa", searchView(controller.get()).getQuery().toString());
        assertEquals("2109", rows(controller.get()));
    }
}
