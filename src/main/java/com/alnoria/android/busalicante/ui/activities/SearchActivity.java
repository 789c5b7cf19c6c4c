/*
 * Lets the user search bus stops by number or name and mark results as favorites. Each query
 * change from the toolbar's search field goes through performSearch, which switches between the
 * placeholder, progress, list and empty views and starts loader 0. onCreateLoader builds a LIKE
 * query, and onLoadFinished hands both the stop rows and the favorites rows to SuggestionsAdapter.
 * The adapter draws each row and, when a row's check box changes, inserts or deletes that favorite
 * through the content resolver and offers an undo snackbar. The query text is saved across
 * recreation and put back into the search field once the menu is built, which runs the search
 * again.
 */
package com.alnoria.android.busalicante.ui.activities;

import androidx.core.view.MenuItemCompat;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import app.busstops.model.CursorPair;
import app.loaders.UriCursorLoader;
import app.util.LogUtils;

import com.alnoria.android.busalicante.R;
import com.alnoria.android.busalicante.database.BusAlicanteContract;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.enums.SnackbarType;
import com.nispok.snackbar.listeners.ActionClickListener;

import java.util.HashMap;
import java.util.Map;

public class SearchActivity extends BaseActivity implements SearchView.OnQueryTextListener,
                                                        LoaderManager.LoaderCallbacks<CursorPair> {

    private static final String TAG = LogUtils.makeLogTag(SearchActivity.class);

    /**
     * Column order matters: the adapter and the click handler read the stop number at index 1, the
     * name at index 2 and the lines text at index 3.
     */
    public interface BusStopColumns {
        String[] PROJECTION = {
                "_id",
                "bus_stop_number",
                "bus_stop_name",
                "bus_lines_by_bus_stop"
        };
    }

    private Toolbar toolbar;
    private SearchView searchView;
    /**
     * True from a restored onCreate until the next performSearch, so only the first query change
     * after recreation reuses the existing loader instead of restarting it.
     */
    private boolean restored;
    private ListView listView;
    private SuggestionsAdapter suggestionsAdapter;
    private ProgressBar loadingProgress;
    private TextView emptyView;
    private View firstSearchView;
    /**
     * Query text read from the saved state; it is applied to the search field in
     * onCreateOptionsMenu.
     */
    private String queryString;

    /**
     * Binds stop rows to list items and keeps each favorite check box in step with the favorites
     * table.
     */
    private class SuggestionsAdapter extends CursorAdapter {

        /**
         * Check box state keyed by stop number. It is filled lazily from favoritesCursor and then
         * updated on each toggle and undo, so rows show changes made here without querying again.
         * It is cleared whenever the favorites cursor or the result set is dropped.
         */
        private Map<Integer, Boolean> checkedStates;
        private LayoutInflater inflater;
        /**
         * Favorites rows from the last load; column 1 holds the stop number.
         */
        private Cursor favoritesCursor;

        /**
         * There is one listener per recycled row view, and bindView points it at the row's current
         * stop.
         */
        private class FavoriteToggleListener implements CompoundButton.OnCheckedChangeListener {

            private int stopNumber;

            public FavoriteToggleListener(int stopNumber) {
                this.stopNumber = stopNumber;
            }

            public void setStopNumber(int stopNumber) {
                this.stopNumber = stopNumber;
            }

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Copied into a final local so the undo callbacks act on the stop toggled now,
                // even if the row view is later rebound to another stop.
                final int stopNumber = this.stopNumber;
                Snackbar snackbar;
                ActionClickListener callback;
                // Unchecking deletes the favorite and offers an undo that inserts it again.
                // Checking inserts it and offers an undo that deletes it. Each branch and each
                // undo also records the new state in checkedStates.
                if (!isChecked) {
                    /* Eliminada de favoritos */
                    getContentResolver().delete(
                            BusAlicanteContract.FavoriteBusStops.buildUriForId(this.stopNumber), null, null);
                    checkedStates.put(this.stopNumber, false);

                    snackbar = Snackbar.with(getApplicationContext());
                    snackbar.type(SnackbarType.MULTI_LINE);
                    snackbar.text(String.format(getString(R.string.deleted_favorite_bus_stop), stopNumber));
                    snackbar.actionLabel(R.string.undo);
                    snackbar.actionColorResource(R.color.snackbar_action_button_default);
                    snackbar.dismissOnActionClicked(false);
                    snackbar.duration(Snackbar.SnackbarDuration.LENGTH_SHORT);

                    callback = new ActionClickListener() {
                        @Override
                        public void onActionClicked(Snackbar clickedSnackbar) {
                            final ContentValues values = new ContentValues();
                            values.put("favorite_bus_stop", stopNumber);
                            getContentResolver().insert(BusAlicanteContract.FavoriteBusStops.CONTENT_URI, values);
                            checkedStates.put(stopNumber, true);
                            // Redraws the rows so the check box picks up the reverted state from
                            // checkedStates.
                            notifyDataSetChanged();
                        }
                    };
                } else {
                    final ContentValues values = new ContentValues();
                    values.put("favorite_bus_stop", this.stopNumber);
                    getContentResolver().insert(BusAlicanteContract.FavoriteBusStops.CONTENT_URI, values);
                    checkedStates.put(this.stopNumber, true);

                    snackbar = Snackbar.with(getApplicationContext());
                    snackbar.type(SnackbarType.MULTI_LINE);
                    snackbar.text(String.format(getString(R.string.added_favorite_bus_stop), stopNumber));
                    snackbar.actionLabel(R.string.undo);
                    snackbar.actionColorResource(R.color.snackbar_action_button_default);
                    snackbar.dismissOnActionClicked(false);
                    snackbar.duration(Snackbar.SnackbarDuration.LENGTH_SHORT);

                    callback = new ActionClickListener() {
                        @Override
                        public void onActionClicked(Snackbar clickedSnackbar) {
                            getContentResolver().delete(
                                    BusAlicanteContract.FavoriteBusStops.buildUriForId(stopNumber), null, null);
                            checkedStates.put(stopNumber, false);
                            notifyDataSetChanged();
                        }
                    };
                }

                snackbar.actionListener(callback);
                SnackbarManager.show(snackbar, SearchActivity.this);
            }
        }

        public SuggestionsAdapter(Context context, Cursor c, int flags) {
            super(context, c, flags);
            this.inflater = LayoutInflater.from(context);
            this.checkedStates = new HashMap<>();
        }

        private class ViewHolder {
            TextView numberView;
            TextView nameView;
            TextView linesView;
            CheckBox favoriteCheckBox;
            FavoriteToggleListener toggleListener;
        }

        private void clearChecked() {
            this.checkedStates.clear();
        }

        /**
         * Scans favoritesCursor linearly, comparing column 1, and stops at the first match. An
         * empty cursor gives false. replaceCursor must have set the cursor first.
         */
        private boolean isFavorite(int stopNumber) {
            boolean found = false;

            if (this.favoritesCursor.moveToFirst()) {
                do {
                    found = (stopNumber == this.favoritesCursor.getInt(1));
                } while (this.favoritesCursor.moveToNext() && !found);
            }

            return found;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            final ViewHolder holder = (ViewHolder) view.getTag();

            final int stopNumber = cursor.getInt(1);
            holder.numberView.setText(stopNumber + "");
            holder.nameView.setText(cursor.getString(2));
            holder.toggleListener.setStopNumber(stopNumber);

            final String lines = cursor.getString(3);
            holder.linesView.setText(lines);

            final CheckBox favoriteBox = holder.favoriteCheckBox;
            // The listener is detached while the state is set, so restoring a row's check mark
            // does not insert or delete a favorite or show a snackbar.
            favoriteBox.setOnCheckedChangeListener(null);
            if (this.checkedStates.containsKey(stopNumber)) {
                favoriteBox.setChecked(this.checkedStates.get(stopNumber));
            } else {
                // This is the first time the stop is bound since the last clear, so its state is
                // read from the favorites cursor and cached.
                boolean isFavorite = isFavorite(stopNumber);
                favoriteBox.setChecked(isFavorite);
                this.checkedStates.put(stopNumber, isFavorite);
            }
            favoriteBox.setOnCheckedChangeListener(holder.toggleListener);
        }

        /**
         * Returns the stop number instead of the row _id whenever the base id is nonzero, and the
         * click handler passes this id on as the stop to show. For example, a row with _id 5 and
         * stop number 112 yields 112.
         */
        @Override
        public long getItemId(int position) {
            if (super.getItemId(position) != 0) {
                final Cursor cursor = (Cursor) getItem(position);
                return cursor.getInt(1);
            }

            return 0;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
            final View view = inflater.inflate(R.layout.item_list_suggest_bus_stop, viewGroup, false);

            final ViewHolder holder = new ViewHolder();
            holder.numberView = view.findViewById(R.id.bus_stop_number);
            holder.nameView = view.findViewById(R.id.bus_stop_name);
            holder.linesView = view.findViewById(R.id.lines_for_bus_stop);
            holder.favoriteCheckBox = view
                    .findViewById(R.id.btn_favorite_bus_stop);
            holder.favoriteCheckBox.setChecked(false);
            // The number given here is replaced in bindView, which sets the listener's stop on
            // every binding.
            holder.toggleListener = new FavoriteToggleListener(cursor.getInt(1));
            holder.favoriteCheckBox.setOnCheckedChangeListener(holder.toggleListener);

            view.setTag(holder);

            return view;
        }

        /**
         * Must run before swapCursor, so rows bound for the new results read the new favorites
         * rather than stale cached states.
         */
        public void replaceCursor(Cursor cursor) {
            this.favoritesCursor = cursor;
            this.checkedStates.clear();
        }
    }

    /**
     * When restarting is true, initLoader keeps a loader that survived recreation and delivers its
     * last result; otherwise restartLoader discards it and queries again. An empty query shows the
     * first-search placeholder and empties the adapter without loading.
     */
    private void performSearch(String query, boolean restarting) {
        this.restored = false;
        if (TextUtils.isEmpty(query)) {
            this.firstSearchView.setVisibility(View.VISIBLE);
            this.loadingProgress.setVisibility(View.GONE);
            this.suggestionsAdapter.swapCursor(null);
            this.suggestionsAdapter.clearChecked();
        } else {
            this.firstSearchView.setVisibility(View.GONE);
            this.loadingProgress.setVisibility(View.VISIBLE);
        }

        // The list and empty views stay hidden until onLoadFinished decides which one to show.
        this.listView.setVisibility(View.GONE);
        this.emptyView.setVisibility(View.GONE);

        if (!TextUtils.isEmpty(query)) {
            Bundle args = new Bundle();
            args.putString("query_string", query);
            LoaderManager loaderManager = getSupportLoaderManager();
            if (!restarting)
                loaderManager.restartLoader(0, args, this);
            else
                loaderManager.initLoader(0, args, this);
        }
    }

    /**
     * Looks the toolbar up once and caches it. setSupportActionBar runs only when the layout has one.
     */
    protected Toolbar getToolbar() {
        if (this.toolbar == null) {
            this.toolbar = findViewById(R.id.toolbar_actionbar);
            if (this.toolbar != null) {
                setSupportActionBar(this.toolbar);
            }
        }
        return this.toolbar;
    }

    @Override
    public void onLoadFinished(Loader<CursorPair> loader, CursorPair data) {
        LogUtils.log(TAG, "onLoadFinished");

        // A load can finish after the field was cleared; in that case the results are dropped
        // instead of shown.
        final String query = this.searchView.getQuery().toString().trim();
        if (!TextUtils.isEmpty(query)) {
            this.suggestionsAdapter.replaceCursor(data.favoritesCursor);
            this.suggestionsAdapter.swapCursor(data.cursor);

            final int count = this.suggestionsAdapter.getCount();

            // With no rows, the empty view is shown and the list stays hidden from performSearch.
            if (count > 0) {
                this.listView.setVisibility(View.VISIBLE);
                this.firstSearchView.setVisibility(View.GONE);
            } else {
                this.emptyView.setVisibility(View.VISIBLE);
            }

            this.loadingProgress.setVisibility(View.GONE);
        } else {
            this.suggestionsAdapter.swapCursor(null);
            this.suggestionsAdapter.clearChecked();
        }
    }

    /**
     * Releases the adapter's cursor when the loader's data goes away and forgets the cached check
     * states.
     */
    @Override
    public void onLoaderReset(Loader<CursorPair> loader) {
        LogUtils.log(TAG, "onLoaderReset");

        this.suggestionsAdapter.swapCursor(null);
        this.suggestionsAdapter.clearChecked();
    }

    /* SearchView Listeners */

    @Override
    public boolean onQueryTextSubmit(String newText) {
        // Cierra el teclado de búsqueda
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(this.searchView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        // Returning true marks the submit as handled; results already follow each text change.
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        LogUtils.log(SearchActivity.class.getSimpleName(), "onQueryTextChange: " + newText);
        // Leading and trailing spaces are removed, so a query of only spaces counts as empty.
        performSearch(newText.trim(), this.restored);
        return true;
    }

    /* Loader methods */

    @Override
    public Loader<CursorPair> onCreateLoader(int id, Bundle args) {
        LogUtils.log(TAG, "onCreateLoader");

        // Recupera la cadena de búsqueda del bundle
        final String pattern = "%" + args.getString("query_string") + "%";
        // Both placeholders get the same pattern. For example, query 12 gives %12%, which matches
        // stop 112 as well as any name containing 12.
        final String[] params = {pattern, pattern};
        return new UriCursorLoader(this,
                BusAlicanteContract.BusStops.getBusLinesUri(),
                BusStopColumns.PROJECTION,
                "bus_stop_number LIKE ? OR bus_stop_name LIKE ?",
                params,
                "bus_stop_number ASC", true);
    }

    /* Activity methods */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_layout);

        getToolbar();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        this.listView = findViewById(R.id.searchList);
        this.firstSearchView = findViewById(R.id.first_search_view);
        this.loadingProgress = findViewById(R.id.loadingList);
        this.emptyView = findViewById(R.id.empty_view);
        this.listView
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        /* Transición a la pantalla de líneas de bus */
                        final Intent intent = new Intent(SearchActivity.this,
                                BusLinesEstimatedTimeActivity.class);

                        // The id is the stop number returned by getItemId; the name comes from
                        // column 2 of the row's cursor.
                        intent.putExtra(
                                "com.alnoria.tus.fragments.BusLinesEstimatedTime.BusStop",
                                (int) id);

                        Cursor c = (Cursor) parent.getItemAtPosition(position);
                        intent.putExtra("com.alnoria.tus.fragments.BusLinesEstimatedTime.BusStopName",
                                c.getString(2));

                        startActivity(intent);
                    }
                });

        this.suggestionsAdapter = new SuggestionsAdapter(this, null, 0);
        this.listView.setAdapter(this.suggestionsAdapter);

        // Only the query text is restored here; the search runs again when onCreateOptionsMenu
        // puts the text back into the field.
        if (savedInstanceState != null) {
            LogUtils.log(SearchActivity.class.getSimpleName(), "Restaurando estado");
            this.queryString = savedInstanceState.getString("query_string");
            this.restored = true;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);

        // Configura el SearchView del menú
        MenuItem searchItem = menu.findItem(R.id.action_search);
        this.searchView = (SearchView)MenuItemCompat.getActionView(searchItem);
        this.searchView.setQueryHint(getString(R.string.search_hint));
        this.searchView.setOnQueryTextListener(this);
        this.searchView.setIconifiedByDefault(false);

        // The search field starts expanded, and collapsing it closes the screen.
        MenuItemCompat.expandActionView(searchItem);
        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                finish();
                return false;
            }
        });

        // Setting the text fires onQueryTextChange, and because restored is still true, that
        // search uses initLoader.
        if (this.queryString != null)
            this.searchView.setQuery(this.queryString, false);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // searchView is set in onCreateOptionsMenu, so this relies on the menu having been built.
        outState.putString("query_string", this.searchView.getQuery().toString());
    }
}
