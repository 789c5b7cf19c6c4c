/*
 * Shows the ordered stops of one route and lets the user mark each one as a favorite.
 * onActivityCreated copies the route id from the fragment arguments into the bundle for loader 0.
 * onCreateLoader builds the route's stop query from that bundle, and onLoadFinished hands the
 * adapter both the stops cursor and the favorites cursor from the CursorPair. The adapter keeps a
 * per-stop map of checkbox states, filled lazily from the favorites cursor and updated on each
 * toggle or undo, so the boxes stay consistent while row views are recycled. Tapping a row opens
 * the estimated-times screen for that stop, its name and the line.
 */
package app.busstops.fragments;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import app.loaders.UriCursorLoader;
import app.busstops.model.CursorPair;
import app.util.LogUtils;

import com.alnoria.android.busalicante.R;
import com.alnoria.android.busalicante.database.BusAlicanteContract;
import com.alnoria.android.busalicante.ui.activities.BusLinesEstimatedTimeActivity;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.enums.SnackbarType;
import com.nispok.snackbar.listeners.ActionClickListener;

import java.util.HashMap;
import java.util.Map;

/**
 * Fragment que muestra la lista de paradas de autobús pertenecientes a cada línea.
 */

public class BusStopsFragment extends ListFragment implements LoaderManager.LoaderCallbacks<CursorPair>
{
    private static final String TAG = LogUtils.makeLogTag(BusStopsFragment.class);

    /**
     * The column order fixes the indexes read elsewhere: 1 is the stop number, 2 the stop name and
     * 3 the lines text.
     */
    public interface BusStopProjection
    {
        String[] columns = new String[] {"_id",
                "bus_stop_number",
                "bus_stop_name",
                "bus_lines_by_bus_stop"
        };
    }

    private BusStopsAdapter adapter;
    private ProgressBar progressBar;
    private TextView emptyView;

    /**
     * The id argument is the stop number, because the adapter's getItemId replaces the row id with
     * column 1; it is narrowed to int for the extra. The name comes from column 2 of the cursor
     * row at this position. The line id is forwarded from the hosting activity's own intent, so
     * that intent must carry the extras.
     */
    @Override
    public void onListItemClick(ListView list, View v, int position, long id)
    {
        Intent intent = new Intent(getActivity(), BusLinesEstimatedTimeActivity.class);
        intent.putExtra("com.alnoria.tus.fragments.BusLinesEstimatedTime.BusStop", (int) id);

        Cursor c = (Cursor) list.getAdapter().getItem(position);
        String stopName = c.getString(2);

        intent.putExtra("com.alnoria.tus.fragments.BusLinesEstimatedTime.BusStopName", stopName);

        // Get the extras from the intent that starts the Fragment
        int lineId = getActivity().getIntent().getExtras().getInt("com.alnoria.tus.fragments.BusStopsFragment.BusLineId");
        intent.putExtra("com.alnoria.tus.fragments.BusLinesEstimatedTime.BusLine", lineId);

        startActivity(intent);
    }

    // Called by the LoaderManager when a new Loader needs to be created

    @Override
    public Loader<CursorPair> onCreateLoader(int loaderId, Bundle args)
    {
        // Reads the route id that onActivityCreated put into the loader bundle, and queries that
        // route's stops in the order of the routes_with_bus_stops row ids.
        int routeId = args.getInt("com.alnoria.tus.fragments.BusStopsFragment.routeid");
        Uri routesWithBusStopsUri = BusAlicanteContract.RoutesWithBusStops.buildUriForId(routeId);
        return new UriCursorLoader(getActivity(), routesWithBusStopsUri,
                BusStopProjection.columns, null, null, "routes_with_bus_stops._id ASC", true);

    }

    /**
     * Releases the cursor the loader is about to invalidate and forgets the cached checkbox states
     * that were derived from it.
     */
    @Override
    public void onLoaderReset(Loader<CursorPair> loader)
    {
        adapter.swapCursor(null);
        adapter.clearSelections();
    }

    /**
     * Runs after onCreateView, so progressBar is already bound when it is made visible here. The
     * adapter starts with no cursor, and rows appear once onLoadFinished swaps one in.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Create an empty adapter we will use to display the loaded data.
        adapter = new BusStopsAdapter(getActivity().getApplicationContext(), null, 0);
        setListAdapter(adapter);

        // Copies the route id from the fragment arguments into a fresh bundle under the same key;
        // this is the bundle onCreateLoader receives.
        Bundle bundle = new Bundle();
        // Get the arguments of the Fragment
        int routeId = getArguments().getInt("com.alnoria.tus.fragments.BusStopsFragment.routeid");
        bundle.putInt("com.alnoria.tus.fragments.BusStopsFragment.routeid", routeId);

        progressBar.setVisibility(View.VISIBLE);

        // Prepare the loader.
        getLoaderManager().initLoader(0, bundle, this);
    }

    /**
     * Binds the spinner and the empty view used by the load callbacks. Titles the action bar with
     * the line label plus number and subtitles it with the line name, both from the host intent's
     * extras, so the host must be an AppCompatActivity with a support action bar.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.bus_stops_fragment, container, false);
        progressBar = v.findViewById(R.id.loadingList);
        emptyView = v.findViewById(R.id.empty_view);

        // Get the extras from the intent that starts the Fragment
        String busLineNumber = getActivity().getIntent().getExtras().getString("com.alnoria.tus.fragments.BusStopsFragment.buslinenumber");
        String busLineName = getActivity().getIntent().getExtras().getString("com.alnoria.tus.fragments.BusStopsFragment.buslinename");

        // Título con el número de la línea de autobús
        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(getActivity().getString(R.string.line) + " " + busLineNumber);

        // Nombre con el resumen de la línea de autobús
        ((AppCompatActivity)getActivity()).getSupportActionBar().setSubtitle(busLineName);

        return v;
    }

    /**
     * Cursor-backed adapter over the route's stops. The favorites cursor is read only for stops
     * not yet in selections, and from then on selections holds each checkbox's state.
     */
    private class BusStopsAdapter extends CursorAdapter
    {
        private class BusStopViewHolder
        {
            TextView stopNumber;
            TextView stopName;
            TextView linesText;

            CheckBox favoriteBox;

            /**
             * There is one listener per row view; each bind points it at the row's stop number
             * instead of replacing it.
             */
            FavoriteCheckListener listener;

            View topLine;
            View bottomLine;
        }

        /**
         * Writes a favorite change straight to the content provider and offers an undo that
         * performs the opposite write.
         */
        private class FavoriteCheckListener implements CompoundButton.OnCheckedChangeListener
        {
            private int stopId;

            public FavoriteCheckListener(int id)
            {
                this.stopId = id;
            }

            public void setStopId(int id)
            {
                stopId = id;
            }

            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked)
            {
                // Copied into a final local so that the undo closures act on the stop toggled now,
                // even if the row is later rebound and setStopId changes the field.
                final int stopId = this.stopId;

                Snackbar snackbar;

                // Eliminar de la base de datos
                if (!isChecked)
                {
                    // Borramos la parada de autobús de la base de datos
                    ContentResolver contentResolver = getActivity().getContentResolver();
                    // Favorites are keyed by stop number: the delete URI and the inserted
                    // favorite_bus_stop value use the same number.
                    contentResolver.delete(BusAlicanteContract.FavoriteBusStops.buildUriForId(stopId), null, null);

                    // Caches the new state so that later binds of this stop use it instead of the
                    // favorites cursor.
                    selections.put(stopId, false);

                    snackbar = Snackbar.with(getActivity().getApplicationContext());
                    snackbar.type(SnackbarType.MULTI_LINE);
                    snackbar.text(String.format(getString(R.string.deleted_favorite_bus_stop), stopId));
                    snackbar.actionLabel(R.string.undo);
                    snackbar.actionColorResource(R.color.snackbar_action_button_default);
                    snackbar.dismissOnActionClicked(false);
                    snackbar.duration(Snackbar.SnackbarDuration.LENGTH_SHORT);
                    // Undoing a removal re-inserts the favorite, marks it checked and rebinds the
                    // rows so the checkbox shows it again.
                    snackbar.actionListener(new ActionClickListener()
                    {
                        @Override
                        public void onActionClicked(Snackbar clickedSnackbar)
                        {
                            ContentValues values = new ContentValues();
                            values.put("favorite_bus_stop", stopId);
                            ContentResolver cr = getActivity().getContentResolver();
                            cr.insert(BusAlicanteContract.FavoriteBusStops.CONTENT_URI, values);

                            selections.put(stopId, true);

                            // Hacemos que se refresque la lista
                            BusStopsAdapter.this.notifyDataSetChanged();
                        }
                    });
                }
                // Insertar en la base de datos
                else
                {
                    // Checking the box inserts the favorite. Its undo deletes the favorite and
                    // resets the cached state to false.
                    ContentValues values = new ContentValues();
                    values.put("favorite_bus_stop", stopId);
                    ContentResolver cr = getActivity().getContentResolver();
                    cr.insert(BusAlicanteContract.FavoriteBusStops.CONTENT_URI, values);

                    selections.put(stopId, true);

                    snackbar = Snackbar.with(getActivity().getApplicationContext());
                    snackbar.type(SnackbarType.MULTI_LINE);
                    snackbar.text(String.format(getString(R.string.added_favorite_bus_stop), stopId));
                    snackbar.actionLabel(R.string.undo);
                    snackbar.actionColorResource(R.color.snackbar_action_button_default);
                    snackbar.dismissOnActionClicked(false);
                    snackbar.duration(Snackbar.SnackbarDuration.LENGTH_SHORT);
                    snackbar.actionListener(new ActionClickListener()
                    {
                        @Override
                        public void onActionClicked(Snackbar clickedSnackbar)
                        {
                            ContentResolver contentResolver = getActivity().getContentResolver();
                            contentResolver.delete(BusAlicanteContract.FavoriteBusStops.buildUriForId(stopId), null, null);

                            selections.put(stopId, false);

                            // Hacemos que se refresque la lista
                            BusStopsAdapter.this.notifyDataSetChanged();
                        }
                    });
                }

                // Both branches reach this call, so each toggle shows one snackbar with its undo
                // action.
                SnackbarManager.show(snackbar, getActivity());
            }
        }

        /**
         * Set from each load result by setFavoritesCursor. Column 1 of each of its rows holds a
         * favorite stop number.
         */
        private Cursor favoritesCursor;
        private LayoutInflater inflater;

        /**
         * Checkbox state per stop number. Once an entry is present, it wins over the favorites
         * cursor. The map is emptied when a new favorites cursor arrives or the loader resets.
         */
        private Map<Integer, Boolean> selections;

        public BusStopsAdapter(Context context, Cursor c, int flags)
        {
            super(context, c, flags);
            inflater = LayoutInflater.from(context);
            selections = new HashMap<>();
        }

        private void clearSelections()
        {
            selections.clear();
        }

        /**
         * Scans from the first row, comparing column 1 with the stop number, and stops at the
         * first match or the last row. For favorites 12, 40 and 77, stop 40 matches on the second
         * row and returns true, while stop 50 returns false.
         */
        private boolean isFavorite(int stopId)
        {
            boolean result = false;

            if (favoritesCursor.moveToFirst())
            {
                do
                {
                    result = stopId == favoritesCursor.getInt(1);
                } while((favoritesCursor.moveToNext()) && !result);
            }

            return result;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor)
        {
            BusStopViewHolder holder = (BusStopViewHolder) view.getTag();
            int stopNumber = cursor.getInt(1);

            holder.stopNumber.setText("" + stopNumber);
            holder.stopName.setText(cursor.getString(2));
            holder.listener.setStopId(stopNumber);

            String linesText = cursor.getString(3);

            holder.linesText.setText(linesText);

            // Detaches the listener while setChecked runs. A recycled box may change state here,
            // and without this a mere redraw would write to the database and show a snackbar.
            holder.favoriteBox.setOnCheckedChangeListener(null);

            // Uses the cached state when present. Otherwise it reads the favorites cursor once and
            // caches the answer for later binds.
            if (selections.containsKey(stopNumber))
                holder.favoriteBox.setChecked(selections.get(stopNumber));
            else
            {
                boolean isFavoriteStop = isFavorite(stopNumber);

                holder.favoriteBox.setChecked(isFavoriteStop);

                selections.put(stopNumber, isFavoriteStop);
            }

            holder.favoriteBox.setOnCheckedChangeListener(holder.listener);

            // Si estamos mostrando el primer item
            if (cursor.getPosition() == 0)
            {
                // Hides the connector above the first row and the one below the last. With five
                // rows, position 0 loses its top line, position 4 its bottom line, and positions 1
                // to 3 show both.
                holder.topLine.setVisibility(View.GONE);
            }
            else
            {
                holder.topLine.setVisibility(View.VISIBLE);
            }

            int count = cursor.getCount();
            // Si estamos mostrando el último item
            if (cursor.getPosition() == count-1)
            {
                holder.bottomLine.setVisibility(View.GONE);
            }
            else
            {
                holder.bottomLine.setVisibility(View.VISIBLE);
            }
        }

        /**
         * CursorAdapter reports the row's _id here, or 0 when no row can be read. For a readable
         * row the id becomes the stop number from column 1, which onListItemClick sends as the
         * stop; a real _id of 0 stays 0.
         */
        @Override
        public long getItemId(int position)
        {
            long id = super.getItemId(position);

            if (id != 0)
            {
                Cursor item = (Cursor) getItem(position);
                id = item.getInt(1);
            }

            return id;
        }

        /**
         * Creates the row view and its holder once per view. The unchecked box and the listener's
         * initial stop number are overwritten by bindView for whichever row the view shows.
         */
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent)
        {
            View view = inflater.inflate(R.layout.item_list_bus_stop_route, parent, false);

            BusStopViewHolder viewHolder = new BusStopViewHolder();

            viewHolder.stopNumber = view.findViewById(R.id.bus_stop_number);
            viewHolder.stopName = view.findViewById(R.id.bus_stop_name);
            viewHolder.linesText = view.findViewById(R.id.lines_for_bus_stop);

            viewHolder.favoriteBox = view.findViewById(R.id.btn_favorite_bus_stop);
            viewHolder.favoriteBox.setChecked(false);
            viewHolder.listener = new FavoriteCheckListener(cursor.getInt(1));

            viewHolder.favoriteBox.setOnCheckedChangeListener(viewHolder.listener);

            viewHolder.topLine = view.findViewById(R.id.top_line);
            viewHolder.bottomLine = view.findViewById(R.id.bottom_line);

            view.setTag(viewHolder);

            return view;
        }

        /**
         * Clearing selections makes the next binds read each stop's state from the new favorites
         * cursor.
         */
        public void setFavoritesCursor(Cursor cursor)
        {
            this.favoritesCursor = cursor;
            selections.clear();
        }
    }

    /**
     * Sets the favorites cursor before the swap, so that binds after the swap already see the new
     * favorites and an emptied cache.
     */
    @Override
    public void onLoadFinished(Loader<CursorPair> loader, CursorPair data)
    {
        // mostramos los datos al usuario
        adapter.setFavoritesCursor(data.favoritesCursor);
        // Swap the new cursor in.
        adapter.swapCursor(data.cursor);

        progressBar.setVisibility(View.GONE);

        // Shows the empty view when the route returns no stops; the spinner is hidden in both
        // cases.
        if (adapter.getCount() == 0)
        {
            emptyView.setVisibility(View.VISIBLE);
        }
        else
            emptyView.setVisibility(View.GONE);
    }
}
