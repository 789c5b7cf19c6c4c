/*
 * Loads a query's cursor, and when asked the favourite-stops cursor, on a background thread and
 * hands both to the loader's client as one CursorPair. loadInBackground runs the queries and
 * watches the main cursor with the loader's observer. deliverResult keeps the newest pair in data
 * and closes the pair it replaces, or closes a pair that arrives after reset. onStartLoading
 * redelivers the kept pair and reloads when there is none or a change was flagged. onCanceled and
 * onReset close what they drop, so no cursor stays open.
 */
package app.loaders;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import androidx.loader.content.AsyncTaskLoader;

import app.busstops.model.CursorPair;

import com.alnoria.android.busalicante.database.BusAlicanteContract;

/**
 * A CursorLoader that also loads the favourite stops when asked (withFavorites), so a list can
 * mark them. The main cursor is watched: a change to its data reloads both cursors.
 */
public class UriCursorLoader extends AsyncTaskLoader<CursorPair> {

    /**
     * Only the row id and the stop number are read from the favourites table.
     */
    private static final String[] FAVORITES_PROJECTION = {"_id", "favorite_bus_stop"};

    /**
     * The observer calls onContentChanged, which forces a load while started and otherwise sets
     * the flag that takeContentChanged reads in onStartLoading.
     */
    private final ForceLoadContentObserver observer = new ForceLoadContentObserver();

    private final Uri uri;
    private final String[] projection;
    private final String selection;
    private final String[] selectionArgs;
    private final String sortOrder;
    private final boolean withFavorites;

    private CursorPair data;

    public UriCursorLoader(Context context, Uri uri, String[] projection, String selection,
                           String[] selectionArgs, String sortOrder, boolean withFavorites) {
        super(context);
        this.uri = uri;
        this.projection = projection;
        this.selection = selection;
        this.selectionArgs = selectionArgs;
        this.sortOrder = sortOrder;
        this.withFavorites = withFavorites;
    }

    @Override
    public CursorPair loadInBackground() {
        ContentResolver resolver = getContext().getContentResolver();
        // The resolver can return null; the pair then carries a null main cursor and nothing is
        // registered.
        Cursor cursor = resolver.query(uri, projection, selection, selectionArgs, sortOrder);
        if (cursor != null) {
            // Fills the cursor window here, off the main thread.
            cursor.getCount();
            // After this, a change to the data behind this cursor triggers a reload.
            cursor.registerContentObserver(observer);
        }
        Cursor favorites = null;
        if (withFavorites) {
            // With no selection or sort order, every favourite row comes back in the provider's
            // own order.
            favorites = resolver.query(BusAlicanteContract.FavoriteBusStops.CONTENT_URI,
                    FAVORITES_PROJECTION, null, null, null);
        }
        return new CursorPair(cursor, favorites);
    }

    @Override
    public void deliverResult(CursorPair pair) {
        // A pair that finishes after reset has no client, so it is closed here and never kept.
        if (isReset()) {
            close(pair);
            return;
        }
        CursorPair old = data;
        data = pair;
        // While stopped, the pair is only kept in data and is delivered by the next
        // onStartLoading.
        if (isStarted()) {
            super.deliverResult(pair);
        }
        // onStartLoading redelivers the same object it holds; without the identity check that pair
        // would be closed right after delivery.
        if (old != null && old != pair) {
            close(old);
        }
    }

    @Override
    protected void onStartLoading() {
        if (data != null) {
            deliverResult(data);
        }
        // takeContentChanged also clears the flag, so one change set while stopped causes one
        // reload.
        if (takeContentChanged() || data == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        // A cancelled load's result goes to onCanceled, which closes it.
        cancelLoad();
    }

    @Override
    public void onCanceled(CursorPair pair) {
        close(pair);
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        // Closing before clearing data means the pair last delivered is released once reset ends
        // the loader's life.
        close(data);
        data = null;
    }

    private static void close(CursorPair pair) {
        if (pair != null) {
            // Both cursors go through the null- and closed-checking helper, so a pair without
            // favourites is fine.
            close(pair.cursor);
            close(pair.favoritesCursor);
        }
    }

    private static void close(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }
}
