/*
 * Builds and parses the content URIs that the provider matches, all under one authority, with one
 * nested class per table or joined view. Each CONTENT_URI adds one path segment to the root URI,
 * and helper methods add further segments. The get...FromUri methods read the second path segment
 * back as a string, which the provider binds in its where clauses. The class also holds the SQL
 * subquery that lists the lines serving a stop.
 */
package com.alnoria.android.busalicante.database;

import android.net.Uri;
import android.provider.BaseColumns;

public class BusAlicanteContract {

    /**
     * Root URI. Its authority must equal the one registered in the provider's UriMatcher, or none
     * of the derived URIs will match.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.alnoria.android.busalicante");

    public static class BusLines implements BaseColumns {
        public static final Uri CONTENT_URI =
                BusAlicanteContract.CONTENT_URI.buildUpon().appendPath("bus_lines").build();

        /**
         * Builds bus_lines/bus_stops/N, so stop 42 gives bus_lines/bus_stops/42. The provider
         * reads N with getLastPathSegment, so N must stay the final segment.
         */
        public static Uri buildUriForBusStop(int busStopNumber) {
            return CONTENT_URI.buildUpon().appendPath("bus_stops").appendPath("" + busStopNumber).build();
        }

        /**
         * Builds bus_lines/type_of_lines/with/routes. The provider answers it with each line, its
         * type and a count of its routes.
         */
        public static Uri getTypeOfLinesWithRoutesUri(){
            return CONTENT_URI.buildUpon().appendPath("type_of_lines").appendPath("with")
                    .appendPath("routes").build();
        }

        /**
         * Index 1 is the segment after bus_lines, so bus_lines/15 returns "15". On a URI with only
         * one segment, get(1) throws IndexOutOfBoundsException.
         */
        public static String getLineIdFromUri(Uri uri) {
            return uri.getPathSegments().get(1);
        }
    }

    public static class BusStops implements BaseColumns {
        public static final Uri CONTENT_URI =
                BusAlicanteContract.CONTENT_URI.buildUpon().appendPath("bus_stops").build();

        /**
         * Builds bus_stops/with/bus_lines. The provider answers it with each stop plus the
         * concatenated numbers of the lines serving it.
         */
        public static Uri getBusLinesUri(){
            return CONTENT_URI.buildUpon().appendPath("with").appendPath("bus_lines").build();
        }

        public static String getBusStopNumberFromUri(Uri uri) {
            return uri.getPathSegments().get(1);
        }

        public static String getBusLinesByBusStopSql()  {
            return "(SELECT group_concat(line_number, \" | \") FROM" +
                    " (SELECT bus_lines.line_number, routes_with_bus_stops.bus_stop_number FROM bus_lines" +
                    " LEFT OUTER JOIN routes ON bus_lines.line_id=routes.line_id LEFT OUTER JOIN" +
                    " routes_with_bus_stops ON routes.route_id=routes_with_bus_stops.route_id" +
                    " LEFT OUTER JOIN type_of_lines ON bus_lines.type_id = type_of_lines.type_id" +
                    " WHERE routes_with_bus_stops.bus_stop_number = bus_stops.bus_stop_number" +
                    " GROUP BY bus_lines.line_number ORDER BY bus_lines.order_number))";
        }
    }

    public static class FavoriteBusStops implements BaseColumns {

        public static final Uri CONTENT_URI =
                BusAlicanteContract.CONTENT_URI.buildUpon().appendPath("favorite_bus_stops").build();

        /**
         * Appends the stop number, not the row _id, because the provider filters on
         * favorite_bus_stop=N. insert returns a URI of this form.
         */
        public static Uri buildUriForId(int favoriteBusStop) {
            return CONTENT_URI.buildUpon().appendPath("" + favoriteBusStop).build();
        }

        public static String getFavoriteBusStopFromUri(Uri uri) {
            return uri.getPathSegments().get(1);
        }
    }

    public static class BusLinesWithBusStops implements BaseColumns {

        public static final Uri CONTENT_URI =
                BusAlicanteContract.CONTENT_URI.buildUpon().appendPath("bus_lines_with_bus_stops").build();
        public static final Uri CONTENT_URI_BUS_STOPS = CONTENT_URI.buildUpon().appendPath("bus_stops").build();
        public static final Uri CONTENT_URI_BUS_LINES = CONTENT_URI.buildUpon().appendPath("bus_lines").build();

        /**
         * Both readers here return segment 1, so what they read depends on the URI shape:
         * bus_lines/7/bus_stops yields the line id 7, and bus_stops/7/bus_lines yields the stop
         * number 7.
         */
        public static String getBusStopNumberFromUri(Uri uri) {
            return uri.getPathSegments().get(1);
        }

        public static String getLineIdFromUri(Uri uri) {
            return uri.getPathSegments().get(1);
        }
    }

    public static class Routes implements BaseColumns {

        public static Uri CONTENT_URI =
                BusAlicanteContract.CONTENT_URI.buildUpon().appendPath("routes").build();

        /**
         * The provider answers routes/N with a filter of line_id=N, so the number passed here is
         * used as a line id.
         */
        public static Uri buildUriForId(int routeId) {
            return CONTENT_URI.buildUpon().appendPath("" + routeId).build();
        }

        public static String getLineIdFromUri(Uri uri) {
            return uri.getPathSegments().get(1);
        }
    }

    public static class RoutesWithBusStops implements BaseColumns {

        public static Uri CONTENT_URI =
                BusAlicanteContract.CONTENT_URI.buildUpon().appendPath("routes_with_bus_stops").build();

        /**
         * The provider answers routes_with_bus_stops/N by filtering route_id=N, which returns the
         * stops of that route.
         */
        public static Uri buildUriForId(int routeId) {
            return CONTENT_URI.buildUpon().appendPath("" + routeId).build();
        }

        public static String getRouteIdFromUri(Uri uri) {
            return uri.getPathSegments().get(1);
        }
    }

    public static class TypeOfLines implements BaseColumns {

        public static final Uri CONTENT_URI =
                BusAlicanteContract.CONTENT_URI.buildUpon().appendPath("type_of_lines").build();

        public static String getTypeOfLineFromUri(Uri uri) {
            return uri.getPathSegments().get(1);
        }
    }
}
