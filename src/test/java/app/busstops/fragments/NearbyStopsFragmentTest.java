/*
 * Robolectric tests of the nearby-stops screen, reached through the main drawer. open sets the
 * stored database version, the "nearby_range" preference, the location permission and a fake GPS
 * last-known location before it builds the activity, then keeps the list, empty view and fragment.
 * rows and markers read back what the list and the map show. swipe changes the location and calls
 * the fragment's refresh the way the swipe layout would. The tests compare rows with STOPS_500,
 * count markers, check the info window and the tap's intent, and check the empty texts for no
 * location, no stop in range and a denied permission.
 */
package app.busstops.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alnoria.android.busalicante.R;
import com.alnoria.android.busalicante.Waits;
import com.alnoria.android.busalicante.ui.activities.BusAlicanteMain;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;
import com.karumi.dexter.DexterActivity;

import java.time.Duration;
import java.util.List;
import java.util.StringJoiner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class NearbyStopsFragmentTest {

    /** bus_stops.sql in the 500 m box around (38.3458, -0.4808): 2111 lies in a corner. */
    private static final String STOPS_500 =
            "2101 68m, 2102 135m, 2110 144m, 2107 213m, 2112 301m, 2103 344m, 2106 433m, 2108 497m, 2111 518m";
    /**
     * The Robolectric application, whose preferences, permissions and location service the tests
     * set.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<BusAlicanteMain> controller;
    private BusAlicanteMain activity;
    private ListView list;
    private TextView emptyView;
    private NearbyStopsFragment fragment;

    /** The app's nearby screen, reached through its drawer. */
    private void open(boolean granted, double lat, double lng, String range) {
        // Version 7 marks the data as loaded, so the activity goes past the loading screen.
        app.getSharedPreferences("preferencias", 0).edit().putInt("database_version", 7).commit();
        // A null value removes the key, so NearbyPrefs.getRange falls back to 500 m.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("nearby_range", range).commit();
        if (granted) {
            // Without the grant, the permission request goes through Dexter's own activity, as
            // aDeniedPermissionShowsItsText uses.
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        setLocation(lat, lng);
        controller = Robolectric.buildActivity(BusAlicanteMain.class).setup();
        activity = controller.get();
        // A click on the drawer item replaces the content with the nearby fragment.
        activity.findViewById(R.id.near_stops_drawer_item).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        list = activity.findViewById(R.id.list);
        emptyView = activity.findViewById(R.id.empty_view);
        // The nearby fragment is the one now in content_frame.
        fragment = (NearbyStopsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** NaN: no known location. */
    private void setLocation(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        ShadowLocationManager manager = shadowOf(app.getSystemService(LocationManager.class));
        manager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The provider stays enabled either way; a NaN latitude only leaves it with no last-known
        // location.
        manager.setLastKnownLocation(LocationManager.GPS_PROVIDER, Double.isNaN(lat) ? null : location);
    }

    private List<Marker> markers() {
        // A one-slot array lets the lambda hand the map back out.
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) activity.findViewById(R.id.map)).getMapAsync(m -> map[0] = m);
        // Idling runs the getMapAsync callback, which fills map[0].
        shadowOf(Looper.getMainLooper()).idle();
        return map[0].getMarkers();
    }

    private static String texts(View parent, int... ids) {
        StringJoiner texts = new StringJoiner(" ");
        for (int id : ids) {
            texts.add(((TextView) parent.findViewById(id)).getText());
        }
        return texts.toString();
    }

    /** "number metres" of each row, as the list shows them. */
    private String rows() {
        // The rows arrive asynchronously; the wait ends once at least one is present.
        Waits.until(() -> list.getAdapter().getCount() > 0);
        StringJoiner rows = new StringJoiner(", ");
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getView with no recycled view builds a fresh row for every position, including rows
            // not laid out on screen, which getChildAt could not reach.
            rows.add(texts(list.getAdapter().getView(i, null, list),
                    R.id.bus_stop_nearest_number, R.id.bus_stop_nearest_meters));
        }
        return rows.toString();
    }

    /** The text shows; no row or spinner is left. */
    private void assertEmptyText(int text) {
        // Both the text and its visibility must match before the counts are checked.
        Waits.until(() -> activity.getString(text).equals(emptyView.getText().toString())
                && emptyView.getVisibility() == View.VISIBLE);
        assertEquals(0, list.getAdapter().getCount());
        // The refresh spinner must be stopped once the empty text is shown.
        assertFalse(((SwipeRefreshLayout) activity.findViewById(R.id.swipe_container)).isRefreshing());
    }

    /** The swipe layout shows its spinner and calls the fragment. */
    private void swipe(double lat, double lng) {
        setLocation(lat, lng);
        ((SwipeRefreshLayout) activity.findViewById(R.id.swipe_container)).setRefreshing(true);
        // setRefreshing(true) called from code does not notify the listener, so the refresh is
        // invoked directly.
        fragment.onRefresh();
    }

    @Test
    public void listsStopsInRangeNearestFirstWithMarkersAndOpensATappedStop() {
        // A null range leaves the 500 m default, which gives the nine STOPS_500 rows.
        open(true, 38.3458, -0.4808, null);
        assertEquals(STOPS_500, rows());
        List<Marker> markers = markers();
        // One marker for each of the nine rows.
        assertEquals(9, markers.size());

        // The marker at latitude 38.3452 must show an info window for stop 2101.
        View info = fragment.getInfoContents(
                markers.stream().filter(m -> m.getPosition().latitude == 38.3452).findFirst().get());
        // The three texts are joined with single spaces; the lines text separates lines with two
        // spaces.
        assertEquals("2101 Plaza del Mercado 01  02  03  N1",
                texts(info, R.id.infoWindowStopNumber, R.id.infoWindowStopName, R.id.infoWindowLines));

        // Position 3 in STOPS_500 is 2107 at 213 m; the row view is not needed, so null is passed.
        list.performItemClick(null, 3, list.getAdapter().getItemId(3));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(2107, started.getIntExtra("com.alnoria.tus.fragments.BusLinesEstimatedTime.BusStop", -1));
        assertEquals("Plaza de la Fuente",
                started.getStringExtra("com.alnoria.tus.fragments.BusLinesEstimatedTime.BusStopName"));
    }

    @Test
    public void aLargerRangeFindsMoreStops() {
        open(true, 38.3458, -0.4808, "1000");
        // 1000 m adds four stops between 673 and 768 m, so 9 + 4 = 13 rows and 13 markers.
        assertEquals(STOPS_500 + ", 2104 673m, 2113 714m, 2109 762m, 2105 768m", rows());
        assertEquals(13, markers().size());
    }

    @Test
    public void noLocationOrNoStopInRangeShowTheirTextsAndASwipeReadsTheLocationAgain() {
        // NaN leaves no last-known location, which must show location_not_found.
        open(true, Double.NaN, 0, null);
        assertEmptyText(R.string.location_not_found);

        swipe(38.3458, -0.4808);
        assertEquals(STOPS_500, rows());

        swipe(40.4168, -3.7038); // far from every stop
        assertEmptyText(R.string.no_nearest_bus_stops);
        // The map's markers are cleared when no stop is in range.
        assertEquals(0, markers().size());
    }

    @Test
    public void aSwipeAfterLeavingAndReturningReloads() {
        open(true, 38.3458, -0.4808, null);
        assertEquals(STOPS_500, rows());
        // The full cycle ends resumed, so the swipe below hits a live fragment.
        controller.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();

        // The same location after returning must load the same nine rows again.
        swipe(38.3458, -0.4808);
        assertEquals(STOPS_500, rows());
    }

    @Test
    public void aDeniedPermissionShowsItsText() {
        // The permission is not granted, so the app starts Dexter's activity to ask.
        open(false, 38.3458, -0.4808, null);

        // Dexter asks through its own activity; the user denies.
        DexterActivity dexter = Robolectric.buildActivity(DexterActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        // Delivers the result for the request Dexter recorded, with its code and permissions, and
        // a denial.
        dexter.onRequestPermissionsResult(shadowOf(dexter).getLastRequestedPermission().requestCode,
                shadowOf(dexter).getLastRequestedPermission().requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});

        assertEmptyText(R.string.no_location_permission);
    }
}
