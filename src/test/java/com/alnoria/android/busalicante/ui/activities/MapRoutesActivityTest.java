package com.alnoria.android.busalicante.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.alnoria.android.busalicante.R;
import com.alnoria.android.busalicante.Waits;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.sun.net.httpserver.HttpServer;

import app.busalicante.mobile.client.map.routes.Route;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import server.EstimatesServer;

@RunWith(RobolectricTestRunner.class)
public class MapRoutesActivityTest {

    /** Line 01 of the bundled network runs two routes, 111 and 112. */
    private static final int LINE_ID = 11;

    private HttpServer server;
    private MapRoutesActivity activity;
    private ListView drawerList;
    private GoogleMap map;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Opens line 01's route map, waits for its two routes and takes the activity's map. */
    private void open() {
        Application application = RuntimeEnvironment.getApplication();
        // Granted before the activity is built, so its setup finds the permission already held.
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        Intent intent = new Intent(application, MapRoutesActivity.class)
                .putExtra("com.alnoria.tus.fragments.BusStopsFragment.BusLineId", LINE_ID)
                .putExtra("com.alnoria.tus.fragments.BusStopsFragment.buslinenumber", "01")
                .putExtra("com.alnoria.tus.fragments.BusStopsFragment.buslinename",
                        "Plaza del Mercado - Hospital General");
        activity = Robolectric.buildActivity(MapRoutesActivity.class, intent).setup().get();

        drawerList = activity.findViewById(R.id.left_drawer);
        // Both routes, 111 and 112, must be loaded before the map is inspected.
        Waits.until(() -> drawerList.getAdapter().getCount() == 2);

        ((MapView) activity.findViewById(R.id.map)).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map = googleMap;
            }
        });
        // Idling delivers the map callback, so map is set once this returns.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(map);
    }

    private List<Marker> routeMarkers() {
        // Built again on each call from each route's current markers; a deselected route
        // contributes none.
        List<Marker> all = new ArrayList<>();
        for (int i = 0; i < drawerList.getAdapter().getCount(); i++) {
            all.addAll(((Route) drawerList.getAdapter().getItem(i)).getMarkers());
        }
        return all;
    }

    @Test
    public void routesShowTheirStopsCameraFitsThemAndUncheckingHidesTheRoute() {
        open();

        // Lays out the drawer so both rows and their checkboxes exist.
        drawerList.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        drawerList.layout(0, 0, 800, 1200);
        assertEquals(2, drawerList.getChildCount());
        CheckBox first = drawerList.getChildAt(0).findViewById(R.id.check);
        CheckBox second = drawerList.getChildAt(1).findViewById(R.id.check);
        assertTrue(first.isChecked());
        assertTrue(second.isChecked());

        // The camera should be centred on the bounding box of every stop marker; for example,
        // stops spread evenly from 38.34 to 38.35 would give a centre latitude of 38.345.
        LatLngBounds.Builder bounds = new LatLngBounds.Builder();
        for (Marker marker : routeMarkers()) {
            bounds.include(marker.getPosition());
        }
        LatLng centre = bounds.build().getCenter();
        assertEquals(centre.latitude, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(centre.longitude, map.getCameraPosition().target.longitude, 1e-9);

        Route firstRoute = (Route) drawerList.getAdapter().getItem(0);
        Route secondRoute = (Route) drawerList.getAdapter().getItem(1);
        List<Marker> firstMarkers = firstRoute.getMarkers();
        List<Marker> secondMarkers = secondRoute.getMarkers();
        assertFalse(firstMarkers.isEmpty());
        assertFalse(secondMarkers.isEmpty());
        assertTrue(map.getMarkers().containsAll(firstMarkers));
        assertTrue(map.getMarkers().containsAll(secondMarkers));
        // One polyline per selected route.
        assertEquals(2, map.getPolylines().size());

        first.performClick();

        assertFalse(first.isChecked());
        assertFalse(firstRoute.isSelected());
        // Deselecting a route empties its marker list and removes those markers from the map.
        assertTrue(firstRoute.getMarkers().isEmpty());
        for (Marker marker : firstMarkers) {
            assertFalse(map.getMarkers().contains(marker));
        }
        assertTrue(map.getMarkers().containsAll(secondMarkers));
        // Only the second route's path stays, in its colour.
        assertEquals(1, map.getPolylines().size());
        // The polyline left on the map is the second route's, matched by colour.
        assertEquals(secondRoute.getColor(), map.getPolylines().get(0).getColor());

        first.performClick();
        assertTrue(firstRoute.isSelected());
        // Checking the route again restores as many markers as before; sizes are compared because
        // the new markers may be new objects.
        assertEquals(firstMarkers.size(), firstRoute.getMarkers().size());
        assertTrue(map.getMarkers().containsAll(firstRoute.getMarkers()));
        assertEquals(2, map.getPolylines().size());

        // The FAB recentres on the device's location.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(38.35);
        here.setLongitude(-0.48);
        // The shadow location manager supplies a last known GPS fix, and the FAB moves the camera
        // to exactly that point.
        ShadowLocationManager manager = shadowOf(activity.getSystemService(LocationManager.class));
        manager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        manager.setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        activity.findViewById(R.id.fab).performClick();
        assertEquals(38.35, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(-0.48, map.getCameraPosition().target.longitude, 1e-9);
    }

    @Test
    public void vehiclesFromTheServerAppearAndRefreshReplacesThem() throws Exception {
        server = EstimatesServer.start(8377, new File("src/main/assets"));
        open();
        // The server keeps at least one bus on each of the two routes.
        Waits.until(() -> map.getMarkers().size() >= routeMarkers().size() + 2);
        // Copying the map's markers and removing the stop markers leaves only the vehicle markers.
        List<Marker> vehicles = new ArrayList<>(map.getMarkers());
        vehicles.removeAll(routeMarkers());

        shadowOf(activity).clickMenuItem(R.id.refresh_vehicles);

        // The refresh is done once none of the old vehicle markers remain and at least two new
        // ones are shown.
        Waits.until(() -> Collections.disjoint(map.getMarkers(), vehicles)
                && map.getMarkers().size() >= routeMarkers().size() + 2);
        assertTrue(map.getMarkers().containsAll(routeMarkers()));

        // A route load that ends after the vehicles redraws them, each once.
        int shown = map.getMarkers().size();
        Bundle line = new Bundle();
        line.putInt("com.alnoria.tus.fragments.BusStopsFragment.BusLineId", LINE_ID);
        Object route = drawerList.getAdapter().getItem(0);
        // Restarting loader 0 with the line id reloads the routes, with the activity as the
        // callbacks.
        activity.getSupportLoaderManager().restartLoader(0, line, activity);
        // A new Route object in row 0 shows that the reload has finished.
        Waits.until(() -> drawerList.getAdapter().getItem(0) != route);
        // The same count means each vehicle was redrawn exactly once, with none missing and none
        // doubled.
        assertEquals(shown, map.getMarkers().size());
    }
}
