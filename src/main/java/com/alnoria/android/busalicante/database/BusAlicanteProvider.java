/*
 * Serves the bus database through a ContentProvider. A static UriMatcher turns each URI into a
 * numeric code, and two switch methods turn that code into a SelectionBuilder holding the table or
 * join, the column mappings and a filter taken from the URI. query uses the read builder, while
 * update and delete use the modification builder, and insert only accepts new favourite stops.
 * Every write calls notifyChange on its URI, so cursors that query registered with
 * setNotificationUri can reload. The database helper is created in onCreate and opened on first
 * use.
 */
package com.alnoria.android.busalicante.database;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import app.common.util.SelectionBuilder;

public class BusAlicanteProvider extends ContentProvider {

    /**
     * Built once when the class loads. The codes it returns drive every switch statement in this
     * class.
     */
    private static final UriMatcher URI_MATCHER = buildUriMatcher();
    /**
     * Created in onCreate. The database file itself opens lazily, on the first getWritableDatabase
     * call.
     */
    private BusAlicanteDatabaseHelper databaseHelper;

    public BusAlicanteProvider() {
    }

    /**
     * Maps a URI code to the read query. Codes 100 to 103 all read bus_lines joined with its line
     * type. _id and type_id exist in both joined tables, so they are mapped to bus_lines to avoid
     * ambiguous column names. Codes without a case here throw UnsupportedOperationException.
     */
    private SelectionBuilder buildQueryBuilder(Uri uri) {
        final SelectionBuilder queryBuilder = new SelectionBuilder();
        String lineId;
        String busStopNumber;
        String favoriteBusStopNumber;
        String routeId;
        String lineIdInRoutes;

        switch (URI_MATCHER.match(uri)) {
            case 100:
                queryBuilder.table("bus_lines LEFT OUTER JOIN type_of_lines ON bus_lines.type_id = type_of_lines.type_id");
                queryBuilder.mapToTable(BaseColumns._ID, "bus_lines");
                queryBuilder.mapToTable("type_id", "bus_lines");
                break;
            case 102:
                queryBuilder.table("bus_lines LEFT OUTER JOIN type_of_lines ON bus_lines.type_id = type_of_lines.type_id");
                queryBuilder.mapToTable(BaseColumns._ID, "bus_lines");
                queryBuilder.mapToTable("type_id", "bus_lines");
                break;
            case 103:
                queryBuilder.table("bus_lines LEFT OUTER JOIN type_of_lines ON bus_lines.type_id = type_of_lines.type_id");
                // Adds a computed routes_number column with one correlated COUNT per line row. For
                // example, a line with an outbound and a return route gets 2.
                queryBuilder.map("routes_number", "(SELECT COUNT(*) FROM routes WHERE routes.line_id = bus_lines.line_id)");
                queryBuilder.mapToTable(BaseColumns._ID, "bus_lines");
                queryBuilder.mapToTable("type_id", "bus_lines");
                break;
            case 101:
                // For bus_lines/15 the filter becomes line_id=?, with "15" bound as an argument
                // rather than spliced into the SQL.
                lineId = BusAlicanteContract.BusLines.getLineIdFromUri(uri);
                queryBuilder.table("bus_lines LEFT OUTER JOIN type_of_lines ON bus_lines.type_id = type_of_lines.type_id");
                queryBuilder.mapToTable(BaseColumns._ID, "bus_lines");
                queryBuilder.mapToTable("type_id", "bus_lines");
                queryBuilder.where("line_id=?", lineId);
                break;
            case 200:
                queryBuilder.table("bus_stops");
                break;
            case 202:
                queryBuilder.table("bus_stops");
                // Adds the concatenated line numbers for each stop. The subquery depends on
                // bus_stops being the outer table here.
                queryBuilder.map("bus_lines_by_bus_stop",
                        BusAlicanteContract.BusStops.getBusLinesByBusStopSql());
                break;
            case 201:
                busStopNumber = BusAlicanteContract.BusStops.getBusStopNumberFromUri(uri);
                queryBuilder.table("bus_stops");
                queryBuilder.where("bus_stop_number=?",
                        busStopNumber);
                break;
            case 304:
                // Segment 1 of bus_lines/N/bus_stops is the line id N. _id, bus_stop_number and
                // line_id are read from the bus_lines_with_bus_stops side of the join.
                lineId = BusAlicanteContract.BusLinesWithBusStops.getLineIdFromUri(uri);
                queryBuilder.table("bus_stops LEFT OUTER JOIN bus_lines_with_bus_stops ON " +
                        "bus_stops.bus_stop_number = bus_lines_with_bus_stops.bus_stop_number");
                queryBuilder.mapToTable(BaseColumns._ID, "bus_lines_with_bus_stops");
                queryBuilder.mapToTable("bus_stop_number", "bus_lines_with_bus_stops");
                queryBuilder.mapToTable("line_id", "bus_lines_with_bus_stops");
                queryBuilder.where("line_id=?",
                        lineId);
                break;
            case 303:
                // Segment 1 of bus_stops/N/bus_lines is the stop number N.
                busStopNumber = BusAlicanteContract.BusLinesWithBusStops.getBusStopNumberFromUri(uri);
                queryBuilder.table("bus_lines LEFT OUTER JOIN bus_lines_with_bus_stops ON " +
                        "bus_lines.line_id = bus_lines_with_bus_stops.line_id");
                queryBuilder.where("bus_lines_with_bus_stops.bus_stop_number=?",
                        busStopNumber);
                break;
            case 501:
                // Favourites are matched by stop number. favorite_bus_stops/42 therefore reads the
                // favourite for stop 42, together with that stop's columns from the join.
                favoriteBusStopNumber = BusAlicanteContract.FavoriteBusStops.getFavoriteBusStopFromUri(uri);
                queryBuilder.table("favorite_bus_stops LEFT OUTER JOIN bus_stops ON " +
                        "favorite_bus_stops.favorite_bus_stop = bus_stops.bus_stop_number");
                queryBuilder.mapToTable(BaseColumns._ID, "favorite_bus_stops");
                queryBuilder.mapToTable("favorite_bus_stop", "favorite_bus_stops");
                queryBuilder.where("favorite_bus_stop=?", favoriteBusStopNumber);
                break;
            case 500:
                // Lists every favourite with its stop details and the lines serving it. Because
                // the join is an outer join, a favourite whose stop is absent still appears, with
                // NULL stop columns.
                queryBuilder.table("favorite_bus_stops LEFT OUTER JOIN bus_stops ON " +
                        "favorite_bus_stops.favorite_bus_stop = bus_stops.bus_stop_number");
                queryBuilder.map("bus_lines_by_bus_stop",
                        BusAlicanteContract.BusStops.getBusLinesByBusStopSql());
                queryBuilder.mapToTable(BaseColumns._ID, "favorite_bus_stops");
                queryBuilder.mapToTable("favorite_bus_stop", "favorite_bus_stops");
                break;
            case 701:
                // For routes_with_bus_stops/N, reads the stops of route N, each with every line
                // serving it. _id and bus_stop_number are read from the route side of the join.
                routeId = BusAlicanteContract.RoutesWithBusStops.getRouteIdFromUri(uri);
                queryBuilder.table("bus_stops LEFT OUTER JOIN routes_with_bus_stops ON " +
                        "bus_stops.bus_stop_number = routes_with_bus_stops.bus_stop_number");
                queryBuilder.map("bus_lines_by_bus_stop",
                        BusAlicanteContract.BusStops.getBusLinesByBusStopSql());
                queryBuilder.mapToTable(BaseColumns._ID, "routes_with_bus_stops");
                queryBuilder.mapToTable("bus_stop_number", "routes_with_bus_stops");
                queryBuilder.where("route_id=?", routeId);
                break;
            case 700:
                // For routes/N, reads the routes of line N, with N taken from segment 1.
                lineIdInRoutes = BusAlicanteContract.Routes.getLineIdFromUri(uri);
                queryBuilder.table("routes");
                queryBuilder.where("line_id=?", lineIdInRoutes);
                break;
            case 800:
                // Code 800 is bus_lines/bus_stops/N, so the stop number is the last segment.
                // Segment 1 would be the literal text bus_stops.
                busStopNumber = uri.getLastPathSegment();
                // Joins each line to its routes and then to their stops, so a line passing the
                // stop on two routes yields two rows. query collapses these rows by grouping on
                // line_number.
                queryBuilder.table("bus_lines LEFT OUTER JOIN routes ON bus_lines.line_id=routes.line_id" +
                        " LEFT OUTER JOIN routes_with_bus_stops ON routes.route_id=routes_with_bus_stops.route_id " +
                        "LEFT OUTER JOIN type_of_lines ON bus_lines.type_id = type_of_lines.type_id");
                queryBuilder.map("routes_number", "(SELECT COUNT(*) FROM routes WHERE " +
                        "routes.line_id = bus_lines.line_id)");
                // Columns that appear in several joined tables are pinned to bus_lines, so the
                // projection, grouping and ordering are unambiguous.
                queryBuilder.mapToTable(BaseColumns._ID, "bus_lines");
                queryBuilder.mapToTable("line_id", "bus_lines");
                queryBuilder.mapToTable("line_number", "bus_lines");
                queryBuilder.mapToTable("order_number", "bus_lines");
                queryBuilder.mapToTable("type_id", "bus_lines");
                queryBuilder.where("routes_with_bus_stops.bus_stop_number=?", busStopNumber);
                break;
            default:
                throw new UnsupportedOperationException("Uri no reconocida: " + uri);
        }
        return queryBuilder;
    }

    /**
     * Maps a URI code to a single plain table for update and delete, with no joins or computed
     * columns, because an SQLite UPDATE or DELETE targets one table. Every case returns at once.
     * The local variable table starts as bus_lines and each case reassigns it as needed. Unmatched
     * codes throw UnsupportedOperationException.
     */
    private SelectionBuilder buildModificationQueryBuilder(Uri uri) {
        String lineId;
        String busStopNumber;
        String favoriteBusStopNumber;
        String typeOfLine;
        final SelectionBuilder queryBuilder = new SelectionBuilder();
        String table = "bus_lines";

        switch (URI_MATCHER.match(uri)) {
            case 100:
                queryBuilder.table(table);
                return queryBuilder;
            case 101:
                lineId = BusAlicanteContract.BusLines.getLineIdFromUri(uri);
                queryBuilder.table(table);
                queryBuilder.where("line_id=?", lineId);
                return queryBuilder;
            case 200:
                table = "bus_stops";
                queryBuilder.table(table);
                return queryBuilder;
            case 201:
                busStopNumber = BusAlicanteContract.BusStops.getBusStopNumberFromUri(uri);
                table = "bus_stops";
                queryBuilder.table(table);
                queryBuilder.where("bus_stop_number=?", busStopNumber);
                return queryBuilder;
            case 300:
                table = "bus_lines_with_bus_stops";
                queryBuilder.table(table);
                return queryBuilder;
            case 301:
                lineId = BusAlicanteContract.BusLinesWithBusStops.getLineIdFromUri(uri);
                table = "bus_lines_with_bus_stops";
                queryBuilder.table(table);
                queryBuilder.where("line_id=?",
                        lineId);
                return queryBuilder;
            case 302:
                busStopNumber = BusAlicanteContract.BusLinesWithBusStops.getBusStopNumberFromUri(uri);
                table = "bus_lines_with_bus_stops";
                queryBuilder.table(table);
                queryBuilder.where("bus_stop_number=?",
                        busStopNumber);
                return queryBuilder;
            case 501:
                favoriteBusStopNumber = BusAlicanteContract.FavoriteBusStops.getFavoriteBusStopFromUri(uri);
                table = "favorite_bus_stops";
                queryBuilder.table(table);
                queryBuilder.where("favorite_bus_stop=?",
                        favoriteBusStopNumber);
                return queryBuilder;
            case 500:
                table = "favorite_bus_stops";
                queryBuilder.table(table);
                return queryBuilder;
            case 601:
                typeOfLine = BusAlicanteContract.TypeOfLines.getTypeOfLineFromUri(uri);
                table = "type_of_lines";
                queryBuilder.table(table);
                queryBuilder.where("type_of_line=?", typeOfLine);
                return queryBuilder;
            case 600:
                table = "type_of_lines";
                queryBuilder.table(table);
                return queryBuilder;
            default:
                throw new UnsupportedOperationException("Uri no reconocida: " + uri);
        }
    }

    private static UriMatcher buildUriMatcher() {
        UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        uriMatcher.addURI("com.alnoria.android.busalicante",
                "bus_lines", 100);
        uriMatcher.addURI("com.alnoria.android.busalicante",
                "bus_lines/#", 101);
        uriMatcher.addURI("com.alnoria.android.busalicante",
                "bus_lines/type_of_lines", 102);
        uriMatcher.addURI("com.alnoria.android.busalicante",
                "bus_lines/type_of_lines/with/routes", 103);
        uriMatcher.addURI("com.alnoria.android.busalicante",
                "bus_stops", 200);
        uriMatcher.addURI("com.alnoria.android.busalicante",
                "bus_stops/#", 201);
        uriMatcher.addURI("com.alnoria.android.busalicante",
                "bus_stops/with/bus_lines", 202);
        uriMatcher.addURI("com.alnoria.android.busalicante",
                "bus_lines/#/bus_stops", 304);
        uriMatcher.addURI("com.alnoria.android.busalicante",
                "bus_stops/#/bus_lines", 303);
        uriMatcher.addURI("com.alnoria.android.busalicante",
                "favorite_bus_stops", 500);
        uriMatcher.addURI("com.alnoria.android.busalicante",
                "favorite_bus_stops/#", 501);
        uriMatcher.addURI("com.alnoria.android.busalicante",
                "type_of_lines", 600);
        uriMatcher.addURI("com.alnoria.android.busalicante",
                "type_of_lines/*", 601);
        uriMatcher.addURI("com.alnoria.android.busalicante",
                "routes/#", 700);
        uriMatcher.addURI("com.alnoria.android.busalicante",
                "routes_with_bus_stops/#", 701);
        // Has three segments, which keeps it distinct from both bus_lines/# and
        // bus_lines/#/bus_stops. The stop number is its last segment.
        uriMatcher.addURI("com.alnoria.android.busalicante",
                "bus_lines/bus_stops/#", 800);
        return uriMatcher;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase database = databaseHelper.getWritableDatabase();
        final SelectionBuilder queryBuilder = buildModificationQueryBuilder(uri);
        queryBuilder.where(selection, selectionArgs);
        int returnValue = queryBuilder.delete(database);
        // The notification is sent after the write, so observers of this URI requery and see the
        // new state.
        getContext().getContentResolver().notifyChange(uri, null);
        return returnValue;
    }

    @Override
    public String getType(Uri uri) {
        String uriType;
        switch (URI_MATCHER.match(uri)) {
            case 100:
                uriType = "vnd.android.cursor.dir/vnd.alnoria.busline";
                break;
            case 102:
                uriType = "vnd.android.cursor.dir/vnd.alnoria.busline";
                break;
            case 103:
                uriType = "vnd.android.cursor.dir/vnd.alnoria.busline";
                break;
            case 101:
                uriType = "vnd.android.cursor.item/vnd.alnoria.busline";
                break;
            case 200:
                uriType = "vnd.android.cursor.dir/vnd.alnoria.busstop";
                break;
            case 202:
                uriType = "vnd.android.cursor.dir/vnd.alnoria.busstop";
                break;
            case 201:
                uriType = "vnd.android.cursor.item/vnd.alnoria.busstop";
                break;
            case 500:
                uriType = "vnd.android.cursor.dir/vnd.alnoria.favoritebusstop";
                break;
            case 600:
                uriType = "vnd.android.cursor.dir/vnd.alnoria.typeofline";
                break;
            case 501:
                uriType = "vnd.android.cursor.item/vnd.alnoria.favoritebusstop";
                break;
            case 601:
                uriType = "vnd.android.cursor.item/vnd.alnoria.typeofline";
                break;
            case 303:
                uriType = "vnd.android.cursor.dir/vnd.alnoria.buslinebybusstop";
                break;
            case 304:
                uriType = "vnd.android.cursor.dir/vnd.alnoria.buslinebybusstop";
                break;
            case 700:
                uriType = "vnd.android.cursor.dir/vnd.alnoria.route";
                break;
            case 701:
                uriType = "vnd.android.cursor.dir/vnd.alnoria.route";
                break;
            default:
                throw new UnsupportedOperationException("Uri no reconocida: " + uri);
        }
        return uriType;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String busStopNumber;
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        String table;
        switch (URI_MATCHER.match(uri)) {
            case 500:
                table = "favorite_bus_stops";
                break;
            default:
                throw new UnsupportedOperationException("Uri no reconocida: " + uri);
        }
        db.insertOrThrow(table, null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        // This second switch derives the returned URI. For favorite_bus_stop 42 the result is
        // favorite_bus_stops/42, built from the stop number rather than the new row id.
        switch (URI_MATCHER.match(uri)) {
            case 500:
                busStopNumber = values.getAsInteger("favorite_bus_stop")
                        .toString();
                break;
            default:
                throw new UnsupportedOperationException("Uri no reconocida: " + uri);
        }
        return BusAlicanteContract.FavoriteBusStops.buildUriForId(Integer.parseInt(busStopNumber));
    }

    @Override
    public boolean onCreate() {
        databaseHelper = new BusAlicanteDatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase database = databaseHelper.getWritableDatabase();
        Cursor cursor;
        int type = URI_MATCHER.match(uri);
        if (type == 800) {
            final SelectionBuilder groupedQueryBuilder = buildQueryBuilder(uri);
            // The caller's selection is added to the stop filter before the rows are grouped.
            groupedQueryBuilder.where(selection, selectionArgs);
            cursor = groupedQueryBuilder.query(database, projection,
                    "bus_lines.line_number", null,
                    "bus_lines.order_number", null);
        } else {
            final SelectionBuilder queryBuilder = buildQueryBuilder(uri);
            queryBuilder.where(selection, selectionArgs);
            cursor = queryBuilder.query(database, projection, sortOrder);
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase database = databaseHelper.getWritableDatabase();
        final SelectionBuilder queryBuilder = buildModificationQueryBuilder(uri);
        queryBuilder.where(selection, selectionArgs);
        int returnValue = queryBuilder.update(database, values);
        getContext().getContentResolver().notifyChange(uri, null);
        return returnValue;
    }
}
