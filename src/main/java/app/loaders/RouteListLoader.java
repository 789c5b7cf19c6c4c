/*
 * Runs one query for the line's routes and, for each route, a second query for its stop
 * coordinates, building Route objects on the loader thread. deliverResult caches the list in
 * routes, so a later start hands it over again without querying, and onReset drops it so the next
 * start reloads.
 */
package app.loaders;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import androidx.loader.content.AsyncTaskLoader;

import com.alnoria.android.busalicante.database.BusAlicanteContract;

import app.busalicante.mobile.client.map.routes.Route;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the routes of a line, each with its stops in travel order. Every route starts selected
 * and takes the next color of the palette.
 */
public class RouteListLoader extends AsyncTaskLoader<List<Route>> {

    /**
     * Colors go by route index, so a seventh route reuses the first: 6 % 6 = 0.
     */
    private static final int[] COLORS = {
            0xFFE53935, 0xFF1E88E5, 0xFF43A047, 0xFFFB8C00, 0xFF8E24AA, 0xFF00897B
    };

    private static final String[] ROUTE_COLUMNS = {"route_id", "route_name"};

    private static final String[] STOP_COLUMNS = {"bus_stop_latitude", "bus_stop_longitude"};

    private final int lineId;
    private List<Route> routes;

    public RouteListLoader(Context context, int lineId) {
        super(context);
        this.lineId = lineId;
    }

    @Override
    protected void onStartLoading() {
        if (routes != null) {
            deliverResult(routes);
        } else {
            forceLoad();
        }
    }

    @Override
    public List<Route> loadInBackground() {
        ContentResolver resolver = getContext().getContentResolver();
        List<Route> result = new ArrayList<>();

        Cursor routeCursor = resolver.query(BusAlicanteContract.Routes.buildUriForId(lineId),
                ROUTE_COLUMNS, null, null, "route_id ASC");
        // A null cursor gives an empty list rather than null.
        if (routeCursor == null) {
            return result;
        }
        try {
            while (routeCursor.moveToNext()) {
                // Columns are read by index, so they must stay in ROUTE_COLUMNS order: route_id,
                // then route_name.
                int routeId = routeCursor.getInt(0);
                Route route = new Route(routeId, routeCursor.getString(1),
                        COLORS[result.size() % COLORS.length]);

                Cursor stopCursor = resolver.query(
                        BusAlicanteContract.RoutesWithBusStops.buildUriForId(routeId),
                        STOP_COLUMNS, null, null, "routes_with_bus_stops._id ASC");
                if (stopCursor != null) {
                    try {
                        while (stopCursor.moveToNext()) {
                            route.addStop(stopCursor.getDouble(0), stopCursor.getDouble(1));
                        }
                    } finally {
                        stopCursor.close();
                    }
                }

                route.setSelected(true);
                result.add(route);
            }
        } finally {
            routeCursor.close();
        }
        return result;
    }

    @Override
    public void deliverResult(List<Route> data) {
        routes = data;
        // The list is kept even while stopped and handed over on the next start.
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        onStopLoading();
        routes = null;
    }
}
