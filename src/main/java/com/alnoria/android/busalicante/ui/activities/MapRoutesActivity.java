/*
 * Shows a map of one bus line's routes, their stops and the line's vehicle positions, with a side
 * drawer of checkboxes that toggle each route on the map. After a location permission prompt,
 * whatever the answer, loadRoutes requests the map asynchronously and starts two loaders: id 0
 * loads routes through this class's callbacks and id 1 loads vehicle positions through
 * loaderCallbacks. The route load builds one colored bus icon per route id in busIcons, and each
 * vehicle marker uses its route's icon when one is known, otherwise a primary-color icon. The
 * markers and vehicles lists are filled in step, so either loader can rebuild the vehicle markers.
 */
package com.alnoria.android.busalicante.ui.activities;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.location.Location;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import app.loaders.RouteListLoader;
import app.loaders.SignedApiLoader;
import app.busalicante.mobile.client.map.routes.Route;
import app.busalicante.mobile.client.map.routes.RouteManager;
import app.busalicante.mobile.client.model.LineInfo;
import app.prefs.NearbyPrefs;
import app.util.LogUtils;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.CompositePermissionListener;
import com.karumi.dexter.listener.single.PermissionListener;
import com.melnykov.fab.FloatingActionButton;
import com.alnoria.android.busalicante.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MapRoutesActivity extends AppCompatActivity
        implements LoaderManager.LoaderCallbacks<List<Route>>,
        OnMapReadyCallback {

    private static final String TAG = MapRoutesActivity.class.getSimpleName();

    /**
     * Column list for a bus stop query: id, stop number, name and coordinates.
     */
    public interface StopColumns {
        String[] PROJECTION = {
                "_id",
                "bus_stop_number",
                "bus_stop_name",
                "bus_stop_latitude",
                "bus_stop_longitude"
        };
    }

    private TextView lineLabel;

    private MapView mapView;
    private RouteManager routeManager;
    private GoogleMap googleMap;

    private View containerLeft;
    private ProgressBar progressBar;

    private FloatingActionButton fab;
    private DrawerLayout drawerLayout;
    private ListView drawerList;
    private RouteAdapter routeAdapter;
    private ActionBarDrawerToggle drawerToggle;

    /**
     * Bus marker icon per route id, rebuilt on every route load; a vehicle's getId() is looked up
     * against these route-id keys to pick its color.
     */
    private Map<Integer, BitmapDescriptor> busIcons;
    /**
     * Vehicle markers on the map, one per entry of vehicles and in the same order; both lists are
     * emptied and refilled together.
     */
    private List<Marker> markers;
    private List<LineInfo> vehicles;

    private Toolbar toolbar; // Variable de la Actionbar

    /**
     * Callbacks for loader id 1, which fetches vehicle positions for the line number in its
     * bundle; each result replaces every vehicle marker.
     */
    private LoaderManager.LoaderCallbacks<List<LineInfo>> loaderCallbacks =
            new LoaderManager.LoaderCallbacks<List<LineInfo>>() {
                @Override
                public Loader<List<LineInfo>> onCreateLoader(final int id, final Bundle bundle) {
                    // Iniciar loader para obtener las posiciones de los vehículos
                    String buslinenumber = bundle.getString("com.alnoria.tus.fragments.BusStopsFragment.buslinenumber");
                    // The bundle must hold the line number; loadRoutes and the refresh menu item
                    // both put it under this key.
                    return new SignedApiLoader(MapRoutesActivity.this, buslinenumber);
                }

                @Override
                public void onLoadFinished(Loader<List<LineInfo>> loader,
                                           List<LineInfo> list) {

                    // Eliminamos marcadores en el loader para que no parpadeen al actualizar

                    for (int i = markers.size() - 1; i >= 0; i--) {
                        // Removes the marker from the map and from the list, walking backwards so
                        // removing by index never shifts an entry still to be visited.
                        markers.get(i).remove();
                        markers.remove(i);
                    }
                    // Cleared together with the markers so the two lists stay index-aligned before
                    // refilling.
                    vehicles.clear();

                    // A null result leaves the map with no vehicle markers.
                    if (list != null) {
                        for (int i = 0; i < list.size(); i++) {
                            LineInfo info = list.get(i);

                            // Example: with routes 3 and 7 loaded, a vehicle whose id is 7 gets
                            // route 7's icon, while one whose id is 9 takes the default-color
                            // branch below.
                            if (busIcons.containsKey(info.getId())) {
                                vehicles.add(info);
                                // vehicles was cleared above and gains one entry per index, so
                                // vehicles.get(i) is info.
                                BitmapDescriptor busIcon = busIcons.get(vehicles.get(i).getId());

                                MarkerOptions markerOptions = new MarkerOptions();
                                markerOptions.icon(busIcon);
                                markerOptions.position(
                                        new LatLng(info.getLatitude(), info.getLongitude()));
                                // Anchoring at the centre puts the icon's middle on the vehicle's
                                // position instead of its bottom edge.
                                markerOptions.anchor(0.5f, 0.5f);
                                markers.add(googleMap.addMarker(markerOptions));
                            } else {
                                // No icon is known for this id, because routes have not loaded yet
                                // or no route matches, so a fresh icon in the color_primary
                                // resource is built; the route loader's onLoadFinished later
                                // rebuilds these markers.
                                vehicles.add(info);
                                BitmapDescriptor busIcon = BitmapDescriptorFactory.fromBitmap(createBusIcon(getResources().getColor(R.color.color_primary)));

                                MarkerOptions markerOptions = new MarkerOptions();
                                markerOptions.icon(busIcon);
                                markerOptions.position(
                                        new LatLng(vehicles.get(i).getLatitude(), vehicles.get(i).getLongitude()));
                                markerOptions.anchor(0.5f, 0.5f);
                                markers.add(googleMap.addMarker(markerOptions));
                            }
                        }
                    }
                }

                @Override
                public void onLoaderReset(Loader<List<LineInfo>> loader) {
                    // Eliminamos marcadores en el loader para que no parpadeen al actualizar
                    for (int i = markers.size() - 1; i >= 0; i--) {
                        // Drops every vehicle marker and entry when the loader's data goes away,
                        // the same way onLoadFinished begins.
                        markers.get(i).remove();
                        markers.remove(i);
                    }
                    vehicles.clear();
                }
            };

    /**
     * Builds a bus marker bitmap: a copy of ic_marker_bus is drawn through a LightingColorFilter
     * made from the given color to tint it, then the white bus glyph is drawn over it at the
     * top-left corner.
     */
    private Bitmap createBusIcon(int color) {
        Paint paint = new Paint();
        paint.setColorFilter(new LightingColorFilter(color, 1));

        Bitmap bmpBus = BitmapFactory.decodeResource(getResources(), R.drawable.ic_marker_bus);

        Bitmap bmp = Bitmap.createBitmap(bmpBus, 0, 0, bmpBus.getWidth() - 1, bmpBus.getHeight() - 1);
        Canvas canvas = new Canvas(bmp);
        canvas.drawBitmap(bmp, 0, 0, paint);
        canvas.drawBitmap(BitmapFactory.decodeResource(getResources(),
                R.drawable.ic_directions_bus_white_24dp), 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG));

        return bmp;
    }

    /**
     * Drawer width is the screen's shorter side minus one action-bar height, so it stays the same
     * in portrait and landscape. Example: a 1080x1920 screen with a 168px action bar gives 1080 -
     * 168 = 912px.
     */
    private int computeDrawerWidth() {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int forcedContainerWidth = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);

        // The drawer's width should be 'forcedContainerWidth' minus the size of an action bar.
        int horizontalMargin = -1;
        TypedValue tv = new TypedValue();
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            // Converts the attribute's packed dimension into whole pixels for this display.
            horizontalMargin = TypedValue.complexToDimensionPixelSize(tv.data,
                    getResources().getDisplayMetrics());
        }
        if (horizontalMargin == -1) {
            // We couldn't get the system's size of an action bar, so we'll assume 56dp as a default.
            horizontalMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56,
                    displayMetrics);
        }

        return forcedContainerWidth - horizontalMargin;
    }

    /**
     * Requests the map, starts both loaders and opens the drawer on the first visit only. Both
     * permission outcomes call it.
     */
    private void loadRoutes() {
        // Asynchronous: googleMap stays null until onMapReady runs.
        mapView.getMapAsync(this);

        final String buslinenumber = getIntent().getExtras().getString("com.alnoria.tus.fragments.BusStopsFragment.buslinenumber");
        final int busLineId = getIntent().getExtras().getInt("com.alnoria.tus.fragments.BusStopsFragment.BusLineId");

        // Iniciar loader para obtener rutas
        Bundle routeBundle = new Bundle();
        routeBundle.putInt("com.alnoria.tus.fragments.BusStopsFragment.BusLineId", busLineId);
        // initLoader reuses an existing loader with id 0 and its last result if one exists, for
        // example after a configuration change, instead of starting a new load.
        getSupportLoaderManager().initLoader(0, routeBundle, this);

        // Iniciar loader para obtener las posiciones de los vehículos
        Bundle busBundle = new Bundle();
        busBundle.putString("com.alnoria.tus.fragments.BusStopsFragment.buslinenumber", buslinenumber);
        // Id 1 uses the separate loaderCallbacks object because its result type differs from the
        // route loader's.
        getSupportLoaderManager().initLoader(1, busBundle, loaderCallbacks);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SharedPreferences prefs =
                        getSharedPreferences("preferencias", MODE_PRIVATE);

                // first_run_map_routes defaults to true, so the drawer opens on the first visit;
                // commit() then writes false synchronously so later visits skip it.
                boolean isFirstRun = prefs.getBoolean("first_run_map_routes", true);
                if (isFirstRun) {
                    drawerLayout.openDrawer(containerLeft);
                    prefs.edit().putBoolean("first_run_map_routes", false).commit();
                }
            }
        });
    }

    /**
     * Drawer list adapter: one checkbox per route, labelled and colored from the route, whose
     * checked state mirrors Route.isSelected().
     */
    private class RouteAdapter extends BaseAdapter {

        private class ViewHolder {
            CheckBox checkBox;
            RouteCheckListener listener;
        }

        private Context context;
        private List<Route> routes;

        /**
         * Toggles the route at position on the map. The position is reset on each bind because the
         * row view, and this listener with it, is recycled for other rows.
         */
        private class RouteCheckListener implements CompoundButton.OnCheckedChangeListener {
            private int position;

            public RouteCheckListener(int position) {
                this.position = position;
            }

            public void setPosition(int position) {
                this.position = position;
            }

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                Route route = RouteAdapter.this.routes.get(position);
                // Acts only when the checkbox disagrees with the route's selected flag, so an
                // event repeating the current state changes nothing.
                if (route.isSelected() && !isChecked) { // Remove route
                    route.removeMarkers();
                    route.removeStops();
                    route.setSelected(false);
                } else if (!route.isSelected() && isChecked) { // Add route
                    // Draws the route's markers and stops onto the activity's map.
                    route.addMarkers(googleMap);
                    route.addStops(googleMap);
                    route.setSelected(true);
                }
            }
        }

        public RouteAdapter(Context context, List<Route> routes) {
            this.context = context;
            this.routes = routes;
        }

        public void setRoutes(List<Route> routes) {
            this.routes = routes;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // routes is null until the first route load, which gives an empty list.
            return routes != null ? routes.size() : 0;
        }

        @Override
        public Object getItem(int i) {
            return routes != null ? routes.get(i) : null;
        }

        @Override
        public long getItemId(int i) {
            // The row position serves as the id, so ids change when setRoutes replaces the list.
            return i;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup viewGroup) {
            LogUtils.log(TAG, "Posicion: " + position);
            ViewHolder holder;
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater)
                        this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.item_routes, viewGroup, false);

                holder = new ViewHolder();
                holder.checkBox = convertView.findViewById(R.id.check);
                // One listener per inflated row, kept in the holder; its position is set again
                // below on every bind.
                holder.listener = new RouteCheckListener(position);

                convertView.setTag(holder);
            } else { // recycle existing view
                holder = (ViewHolder) convertView.getTag();
            }

            holder.checkBox.setText(this.routes.get(position).getName());
            holder.checkBox.setTextColor(this.routes.get(position).getColor());
            holder.listener.setPosition(position);

            // Later we update isChecked of checkbox
            // but remove the onCheckedChangeListener temporarily
            // so that it doesn't fire when we set isChecked
            holder.checkBox.setOnCheckedChangeListener(null);
            holder.checkBox.setChecked(this.routes.get(position).isSelected());
            holder.checkBox.setOnCheckedChangeListener(holder.listener);

            return convertView;
        }
    }

    /**
     * Only marks the tapped row in the list's own choice state; showing or hiding a route is done
     * by the checkbox listener.
     */
    private class RouteClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            drawerList.setItemChecked(position, true);
        }
    }

    /**
     * Sizes the drawer container, finds the progress bar and list, and wires a toggle that
     * rebuilds the options menu whenever the drawer opens or closes. It must run after
     * drawerLayout is found, since the toggle is built on it.
     */
    private void setupDrawer() {
        containerLeft = findViewById(R.id.container_left);
        ViewGroup.LayoutParams params = containerLeft.getLayoutParams();
        params.width = computeDrawerWidth();
        containerLeft.setLayoutParams(params);

        progressBar = findViewById(R.id.loadinRoutes);

        drawerList = findViewById(R.id.left_drawer);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout,
                R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                MapRoutesActivity.this.supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                MapRoutesActivity.this.supportInvalidateOptionsMenu();
            }
        };

        // Starts with no routes; onLoadFinished supplies them through setRoutes.
        routeAdapter = new RouteAdapter(this, null);
        drawerList.setAdapter(routeAdapter);
        drawerList.setOnItemClickListener(new RouteClickListener());

        drawerLayout.setDrawerListener(drawerToggle);
    }

    /**
     * Finds the toolbar only on the first call and installs it as the support action bar; returns
     * null if the layout lacks it.
     */
    protected Toolbar getToolbar() {
        if (toolbar == null) {
            toolbar = findViewById(R.id.toolbar_actionbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        return toolbar;
    }

    @Override
    public void onMapReady(GoogleMap map) {
        // The map is stored and passed to routeManager even when null.
        googleMap = map;
        if (map == null) {
            Toast.makeText(this, "Hay problemas para crear el mapa", Toast.LENGTH_SHORT).show();
        } else {
            // The my-location layer is turned on only with fine location granted; the FAB handler
            // checks the same permission and this layer before centring.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                googleMap.setMyLocationEnabled(true);
            }
            googleMap.getUiSettings().setZoomControlsEnabled(true);
            // The built-in my-location button is hidden; the FAB centres on the user instead.
            googleMap.getUiSettings().setMyLocationButtonEnabled(false);
            googleMap.getUiSettings().setMapToolbarEnabled(false);

            // Load saved map type
            googleMap.setMapType(NearbyPrefs.getMapType(this));
        }
        routeManager.setMap(googleMap);
    }

    /**
     * Routes loaded: re-registers every route with routeManager, rebuilds busIcons by route id,
     * collects the route markers' positions into bounds, redraws the vehicle markers with the new
     * icons, fills the drawer and fits the camera to the bounds.
     */
    @Override
    public void onLoadFinished(Loader<List<Route>> loader, List<Route> data) {
        LogUtils.log(TAG, "onLoadFinished");
        // Clearing first keeps a reload from registering routes twice.
        routeManager.clearRoutes();
        busIcons.clear();
        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
        for (Route route : data) {
            routeManager.addRoute(route);

            BitmapDescriptor busIcon = BitmapDescriptorFactory.fromBitmap(createBusIcon(route.getColor()));
            busIcons.put(route.getId(), busIcon);

            // This local shadows the markers field; it holds the route's own markers and is used
            // only for the camera bounds.
            List<Marker> markers = route.getMarkers();
            if (markers != null) {
                for (int i = 0; i < markers.size(); i++) {
                    boundsBuilder.include(markers.get(i).getPosition());
                }
            }
        }

        // Vehicles loaded before the routes got the default color. Their markers are replaced
        // here by ones with their route's icon.
        for (int i = markers.size() - 1; i >= 0; i--) {
            markers.get(i).remove();
            markers.remove(i);
        }
        // Same icon choice as the vehicle loader: the route's icon when the vehicle id matches a
        // route, otherwise a fresh primary-color icon.
        for (int i = 0; i < vehicles.size(); i++) {
            BitmapDescriptor busIcon;
            MarkerOptions markerOptions;
            if (busIcons.containsKey(vehicles.get(i).getId())) {
                busIcon = busIcons.get(vehicles.get(i).getId());

                markerOptions = new MarkerOptions();
                markerOptions.icon(busIcon);
                markerOptions.position(
                        new LatLng(vehicles.get(i).getLatitude(), vehicles.get(i).getLongitude()));
            } else {
                busIcon = BitmapDescriptorFactory.fromBitmap(createBusIcon(getResources().getColor(R.color.color_primary)));
                markerOptions = new MarkerOptions();
                markerOptions.icon(busIcon);
                markerOptions.position(
                        new LatLng(vehicles.get(i).getLatitude(), vehicles.get(i).getLongitude()));
            }
            markerOptions.anchor(0.5f, 0.5f);
            markers.add(googleMap.addMarker(markerOptions));
        }

        // The drawer gets the same Route objects that routeManager holds and that the checkbox
        // listeners toggle.
        routeAdapter.setRoutes(data);
        // Hidden only once the routes have arrived; onCreate made it visible.
        progressBar.setVisibility(View.GONE);

        setProgressBarIndeterminateVisibility(false);

        // A padding of 0 fits the bounds right to the map view's edges.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(
                boundsBuilder.build(), 0));
    }

    @Override
    public Loader<List<Route>> onCreateLoader(int id, Bundle bundle) {
        LogUtils.log(TAG, "onCreateLoader");

        // loadRoutes always puts the line id into this bundle.
        final int busLineId = bundle.getInt("com.alnoria.tus.fragments.BusStopsFragment.BusLineId");

        return new RouteListLoader(this, busLineId);
    }

    @Override
    public void onLoaderReset(Loader<List<Route>> loader) {
        // Do nothing
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The drawer toggle must see configuration changes to keep its icon in step.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtils.log(TAG, "onCreate");

        // Window features must be requested before setContentView.
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.map_routes_activity);

        getToolbar(); // Obtenemos la Actionbar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setElevation(0); // La Actionbar no tiene sombra

        routeManager = new RouteManager();
        mapView = findViewById(R.id.map);
        // MapView needs the activity's onCreate forwarded before use; resume, pause, destroy and
        // low-memory calls are forwarded further down.
        mapView.onCreate(savedInstanceState);

        markers = new ArrayList<>();
        vehicles = new ArrayList<>();
        busIcons = new HashMap<>();

        // Initialises the Maps API so BitmapDescriptorFactory can wrap bus icons before the map
        // itself is ready.
        MapsInitializer.initialize(this);

        drawerLayout = findViewById(R.id.drawer_layout);

        lineLabel = findViewById(R.id.line);

        fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Centres the camera on the current location, keeping the current zoom, only when
                // permission is held, the location layer is on and a fix exists; otherwise the tap
                // does nothing.
                if (ContextCompat.checkSelfPermission(MapRoutesActivity.this,
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // Check if the my-location layer is enabled
                    if (googleMap.isMyLocationEnabled()) {
                        // Get current location
                        Location myLocation =
                                googleMap.getMyLocation();
                        if (myLocation != null) {
                            // Move camera to current position
                            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(
                                    new CameraPosition(
                                            new LatLng(
                                                    myLocation.getLatitude(),
                                                    myLocation.getLongitude()),
                                            googleMap.getCameraPosition().zoom, 0, 0)));
                        }
                    }
                }
            }
        });

        // The label is the upper-cased line string followed by the line number, a colon and the
        // line name.
        final String buslinenumber = getIntent().getExtras().getString("com.alnoria.tus.fragments.BusStopsFragment.buslinenumber");
        final String buslinename = getIntent().getExtras().getString("com.alnoria.tus.fragments.BusStopsFragment.buslinename");
        lineLabel.setText(getString(
                R.string.line).toUpperCase() + " " + buslinenumber + ": " + buslinename);

        // setupDrawer finds progressBar, so it has to run before the progress bar is shown below.
        setupDrawer();

        // Main content is shown after load the routes
        setProgressBarIndeterminateVisibility(true);
        getSupportActionBar().setTitle("Rutas");
        progressBar.setVisibility(View.VISIBLE);

        // Both outcomes continue into loadRoutes, so the map and data load either way; only the
        // my-location layer depends on the answer.
        Dexter.withContext(this)
                .withPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                .withListener(new CompositePermissionListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        loadRoutes();
                    }

                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {
                        loadRoutes();
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                        // Goes straight on to the system prompt without showing a rationale.
                        token.continuePermissionRequest();
                    }
                }))
                .check();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_routes, menu);
        // Returning true makes the inflated menu shown.
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
        // Runs after the MapView is destroyed, releasing what routeManager holds for the map.
        routeManager.destroy();
        LogUtils.log(TAG, "onDestroy");
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        int id = item.getItemId();
        switch (id) {
            case R.id.refresh_vehicles:
                // Actualizar las posiciones de los vehículos
                Bundle arguments = new Bundle();
                String buslinenumber = getIntent().getExtras().getString("com.alnoria.tus.fragments.BusStopsFragment.buslinenumber");
                arguments.putString("com.alnoria.tus.fragments.BusStopsFragment.buslinenumber", buslinenumber);
                // restartLoader, unlike initLoader, drops the previous vehicle loader and fetches
                // fresh positions; the result replaces all vehicle markers in loaderCallbacks.
                getSupportLoaderManager().restartLoader(1, arguments, loaderCallbacks);

                break;
        }
        // Runs for the refresh item as well, and the superclass's result is what gets returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
        LogUtils.log(TAG, "onPause");
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // The toggle is synced here, after restore, so its icon matches the drawer's restored
        // state; the null check covers a toggle not yet built.
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        if (drawerToggle != null) drawerToggle.syncState();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
        LogUtils.log(TAG, "onResume");
    }
}
