package app.busstops.model;

import android.database.Cursor;

/**
 * Result of UriCursorLoader: the rows asked for and, when requested, the favourite stops
 * (column 1 is favorite_bus_stop); otherwise favoritesCursor is null.
 */
public final class CursorPair {

    public final Cursor cursor;
    public final Cursor favoritesCursor;

    public CursorPair(Cursor cursor, Cursor favoritesCursor) {
        this.cursor = cursor;
        this.favoritesCursor = favoritesCursor;
    }
}
