package com.alnoria.android.busalicante.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.alnoria.android.busalicante.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Marker;

import app.busalicante.mobile.client.map.routes.Route;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MapRoutesActivityTest {

    /** Line 01 of the bundled network runs two routes, 111 and 112. */
    private static final int LINE_ID = 11;

    @Test
    public void drawerHasOneCheckboxPerRouteAndUncheckingHidesTheRoute() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        Intent intent = new Intent(application, MapRoutesActivity.class)
                .putExtra("com.alnoria.tus.fragments.BusStopsFragment.BusLineId", LINE_ID)
                .putExtra("com.alnoria.tus.fragments.BusStopsFragment.buslinenumber", "01")
                .putExtra("com.alnoria.tus.fragments.BusStopsFragment.buslinename",
                        "Plaza del Mercado - Hospital General");
        MapRoutesActivity activity =
                Robolectric.buildActivity(MapRoutesActivity.class, intent).setup().get();

        ListView drawerList = activity.findViewById(R.id.left_drawer);
        // The routes load on a worker thread; the result reaches the main looper shortly after.
        long deadline = System.currentTimeMillis() + 10000;
        while (drawerList.getAdapter().getCount() == 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(2, drawerList.getAdapter().getCount());

        drawerList.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        drawerList.layout(0, 0, 800, 1200);
        assertEquals(2, drawerList.getChildCount());
        CheckBox first = drawerList.getChildAt(0).findViewById(R.id.check);
        CheckBox second = drawerList.getChildAt(1).findViewById(R.id.check);
        assertTrue(first.isChecked());
        assertTrue(second.isChecked());

        final GoogleMap[] map = new GoogleMap[1];
        ((MapView) activity.findViewById(R.id.map)).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(map[0]);

        Route firstRoute = (Route) drawerList.getAdapter().getItem(0);
        Route secondRoute = (Route) drawerList.getAdapter().getItem(1);
        List<Marker> firstMarkers = firstRoute.getMarkers();
        List<Marker> secondMarkers = secondRoute.getMarkers();
        assertFalse(firstMarkers.isEmpty());
        assertFalse(secondMarkers.isEmpty());
        assertTrue(map[0].getMarkers().containsAll(firstMarkers));
        assertTrue(map[0].getMarkers().containsAll(secondMarkers));

        first.performClick();

        assertFalse(first.isChecked());
        assertFalse(firstRoute.isSelected());
        assertTrue(firstRoute.getMarkers().isEmpty());
        for (Marker marker : firstMarkers) {
            assertFalse(map[0].getMarkers().contains(marker));
        }
        assertTrue(map[0].getMarkers().containsAll(secondMarkers));
    }
}
