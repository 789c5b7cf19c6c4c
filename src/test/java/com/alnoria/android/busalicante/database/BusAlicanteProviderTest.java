/*
 * Tests the app's content provider through the application's ContentResolver under Robolectric,
 * using the data the database is filled with. Each query goes through rows, which turns every
 * cursor row into a pipe-joined string over the chosen columns, so a result can be compared with a
 * plain list of strings in order. The tests cover the joined line and stop views, adding, listing
 * and deleting favourites, search selections combined with a URI's own filter, MIME types, unknown
 * paths and the helper's upgrade step. The expected values depend on that fixed data, such as
 * thirteen stops, so changing the data means changing these expectations.
 */
package com.alnoria.android.busalicante.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BusAlicanteProviderTest {

    /**
     * Projections shared by the line and stop queries; besides the table columns they ask for the
     * type name, route count and per-stop line list that those URIs return.
     */
    private static final String[] LINES =
            {"_id", "line_id", "line_number", "line_name", "type_of_line", "routes_number"};
    private static final String[] STOPS = {"_id", "bus_stop_number", "bus_stop_name", "bus_lines_by_bus_stop"};
    private static final Uri FAVORITES = BusAlicanteContract.FavoriteBusStops.CONTENT_URI;

    /**
     * Every test reaches the data through this resolver, the way the app does, and not through the
     * database directly.
     */
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /** Rows as "a|b|..." over the given columns; closes the cursor. */
    private static List<String> rows(Cursor cursor, String... columns) {
        List<String> rows = new ArrayList<>();
        while (cursor.moveToNext()) {
            List<String> row = new ArrayList<>();
            for (String column : columns) {
                // getColumnIndexOrThrow fails the test when a named column is missing from the
                // projection, and String.join writes a null value as the text "null".
                row.add(cursor.getString(cursor.getColumnIndexOrThrow(column)));
            }
            rows.add(String.join("|", row));
        }
        // The cursor is closed here, so callers pass a fresh query and never touch the cursor
        // again.
        cursor.close();
        return rows;
    }

    private List<String> stops(Uri uri, String selection, String... args) {
        // Results come back sorted by stop number and reduced to that number, so search results
        // are compared in a fixed order.
        return rows(resolver.query(uri, STOPS, selection, args, "bus_stop_number ASC"), "bus_stop_number");
    }

    /**
     * Inserts one favourite keyed by stop number; a second insert of the same number throws, as
     * duplicateFavouriteThrows shows.
     */
    private void addFavorite(int stop) {
        ContentValues values = new ContentValues();
        values.put("favorite_bus_stop", stop);
        resolver.insert(FAVORITES, values);
    }

    @Test
    public void linesComeWithTheirTypeAndRouteCount() {
        // One row per line with its route count (01 runs two routes, 03 one), ordered by type and
        // then by order_number, so Urbanas lines come before Nocturnas.
        assertEquals(Arrays.asList("11|01|Urbanas|2", "12|02|Urbanas|2", "13|03|Urbanas|1", "51|N1|Nocturnas|1"),
                rows(resolver.query(BusAlicanteContract.BusLines.getTypeOfLinesWithRoutesUri(), LINES, null, null,
                        "type_of_lines.type_id ASC, order_number ASC"),
                        "line_id", "line_number", "type_of_line", "routes_number"));
        // The lines/type_of_lines path joins in the type name and still applies the caller's
        // selection and arguments.
        Uri withTypes = BusAlicanteContract.BusLines.CONTENT_URI.buildUpon().appendPath("type_of_lines").build();
        assertEquals(Arrays.asList("1|01|Urbanas", "4|N1|Nocturnas"), rows(resolver.query(withTypes,
                new String[]{"_id", "line_number", "type_of_line"}, "line_number IN (?, ?)", new String[]{"01", "N1"},
                "line_number ASC"), "_id", "line_number", "type_of_line"));
    }

    @Test
    public void routeStopsComeInTravelOrderWithTheirLines() {
        // Route 121 is listed in the order of the join table's _id, which is travel order, and
        // each stop carries every line that serves it, joined by " | ".
        assertEquals(Arrays.asList("2105|02", "2106|02", "2101|01 | 02 | 03 | N1", "2107|02 | 03 | N1",
                "2108|02 | N1", "2109|02"),
                rows(resolver.query(BusAlicanteContract.RoutesWithBusStops.buildUriForId(121), STOPS, null, null,
                        "routes_with_bus_stops._id ASC"), "bus_stop_number", "bus_lines_by_bus_stop"));
    }

    @Test
    public void linesAtAStopAppearOncePerLine() {
        // Both routes of line 02 pass stop 2107.
        assertEquals(Arrays.asList("02|Urbanas|2", "03|Urbanas|1", "N1|Nocturnas|1"),
                rows(resolver.query(BusAlicanteContract.BusLines.buildUriForBusStop(2107), LINES, null, null, null),
                        "line_number", "type_of_line", "routes_number"));
    }

    @Test
    public void favouritesAreListedAndDeletedByStopNumber() {
        // 2112 is added before 2101, so the expected order comes from the sort and not from
        // insertion order.
        addFavorite(2112);
        addFavorite(2101);
        assertEquals(Arrays.asList("2101|Plaza del Mercado|01 | 02 | 03 | N1", "2112|Parque de la Alameda|01 | 03 | N1"),
                rows(resolver.query(FAVORITES, new String[]{"_id", "favorite_bus_stop", "bus_stop_name",
                        "bus_lines_by_bus_stop"}, null, null, "favorite_bus_stop ASC"),
                        "favorite_bus_stop", "bus_stop_name", "bus_lines_by_bus_stop"));

        // The id in this URI is the stop number, not the row _id, and delete reports one row
        // removed.
        assertEquals(1, resolver.delete(BusAlicanteContract.FavoriteBusStops.buildUriForId(2112), null, null));
        assertEquals(Arrays.asList("2101"),
                rows(resolver.query(FAVORITES, new String[]{"favorite_bus_stop"}, null, null, null), "favorite_bus_stop"));
    }

    @Test
    public void duplicateFavouriteThrows() {
        addFavorite(2101);
        // A second insert of the same stop number reaches the caller as SQLException.
        assertThrows(SQLException.class, () -> addFavorite(2101));
    }

    @Test
    public void searchMatchesNumberOrNameWithinTheUriFilter() {
        String search = "bus_stop_number LIKE ? OR bus_stop_name LIKE ?";
        // SQLite's LIKE ignores case for ASCII letters, so "%plaza%" matches "Plaza" in the stop
        // name.
        assertEquals(Arrays.asList("2101", "2107"),
                stops(BusAlicanteContract.BusStops.getBusLinesUri(), search, "%plaza%", "%plaza%"));
        // "%211%" matches only through the number column, which gives stops 2110 to 2113.
        assertEquals(Arrays.asList("2110", "2111", "2112", "2113"),
                stops(BusAlicanteContract.BusStops.getBusLinesUri(), search, "%211%", "%211%"));
        // bus_stops/2107 adds its own clause, which the OR must not escape.
        assertEquals(Arrays.asList("2107"), rows(resolver.query(Uri.withAppendedPath(
                BusAlicanteContract.BusStops.CONTENT_URI, "2107"), new String[]{"bus_stop_number"},
                search, new String[]{"%Plaza%", "%Plaza%"}, null), "bus_stop_number"));
    }

    @Test
    public void stopsInsideALatLonBox() {
        // All four bounds are strict, and the arguments are bound as strings.
        assertEquals(Arrays.asList("2101", "2102", "2107", "2110"), rows(resolver.query(
                BusAlicanteContract.BusStops.CONTENT_URI, new String[]{"_id", "bus_stop_number"},
                "bus_stop_latitude > ? AND bus_stop_latitude < ? AND bus_stop_longitude > ? AND bus_stop_longitude < ?",
                new String[]{"38.343", "38.347", "-0.484", "-0.478"}, "bus_stop_number ASC"), "bus_stop_number"));
    }

    @Test
    public void typesAndUnknownUris() {
        // A collection URI gets the dir type, and a URI ending in one stop id gets the item type.
        assertEquals("vnd.android.cursor.dir/vnd.alnoria.busline",
                resolver.getType(BusAlicanteContract.BusLines.CONTENT_URI));
        assertEquals("vnd.android.cursor.item/vnd.alnoria.busstop",
                resolver.getType(Uri.withAppendedPath(BusAlicanteContract.BusStops.CONTENT_URI, "2101")));
        // A path the provider does not match throws rather than returning an empty cursor.
        assertThrows(UnsupportedOperationException.class, () -> resolver.query(
                Uri.withAppendedPath(BusAlicanteContract.CONTENT_URI, "timetables"), null, null, null, null));
    }

    @Test
    public void upgradeKeepsOnlyFavouritesOfStopsThatStillExist() {
        // Uses the helper directly, bypassing the provider, so it can call onUpgrade by hand.
        BusAlicanteDatabaseHelper helper = new BusAlicanteDatabaseHelper(RuntimeEnvironment.getApplication());
        SQLiteDatabase db = helper.getWritableDatabase();
        // 2101 exists after the upgrade and 9999 does not, so only the first favourite should
        // survive.
        db.execSQL("INSERT INTO favorite_bus_stops (favorite_bus_stop) VALUES (?), (?)", new Object[]{2101, 9999});

        helper.onUpgrade(db, 6, 7);

        // The stop table is filled again during the upgrade and ends with thirteen rows.
        assertEquals(13, DatabaseUtils.queryNumEntries(db, "bus_stops"));
        assertEquals(Arrays.asList("2101"),
                rows(db.rawQuery("SELECT favorite_bus_stop FROM favorite_bus_stops", null), "favorite_bus_stop"));
    }
}
