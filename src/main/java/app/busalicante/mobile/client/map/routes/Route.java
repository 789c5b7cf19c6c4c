/*
 * Holds one route's stop coordinates and the map objects drawn from them: addMarkers and addStops
 * create those objects from the stored positions, and removeMarkers and removeStops take them off
 * the map and forget them, so a route can be hidden and shown again. The dot bitmap is built on
 * the first addMarkers and reused for every later marker.
 */
package app.busalicante.mobile.client.map.routes;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * One route of a line with its stops in travel order. On a map it has two layers: the markers, a
 * dot of the route's color at every stop, and the stops, the route's path through them in its
 * color.
 */
public class Route {

    /**
     * Width and height of the dot bitmap in pixels; the circle has radius 9 and is centred at (9,
     * 9).
     */
    private static final int DOT_SIZE = 18;

    private final int id;
    private final String name;
    private final int color;
    private boolean selected;

    /**
     * Kept in the order addStop is called, which is also the order the path is drawn in.
     */
    private final List<LatLng> positions = new ArrayList<>();

    private final List<Marker> markers = new ArrayList<>();
    private Polyline path;
    private BitmapDescriptor dotIcon;

    public Route(int id, String name, int color) {
        this.id = id;
        this.name = name;
        this.color = color;
    }

    public void addStop(double latitude, double longitude) {
        positions.add(new LatLng(latitude, longitude));
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getColor() {
        return color;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Anchor (0.5, 0.5) puts the middle of the dot on the stop instead of its bottom edge.
     */
    public void addMarkers(GoogleMap map) {
        if (dotIcon == null) {
            dotIcon = BitmapDescriptorFactory.fromBitmap(createDot());
        }
        for (LatLng position : positions) {
            markers.add(map.addMarker(new MarkerOptions()
                    .position(position)
                    .icon(dotIcon)
                    .anchor(0.5f, 0.5f)));
        }
    }

    public void removeMarkers() {
        for (Marker marker : markers) {
            marker.remove();
        }
        markers.clear();
    }

    public void addStops(GoogleMap map) {
        path = map.addPolyline(new PolylineOptions().addAll(positions).color(color));
    }

    public void removeStops() {
        if (path != null) {
            path.remove();
            path = null;
        }
    }

    /**
     * The stop markers as they are now on the map; empty while the route is hidden.
     */
    public List<Marker> getMarkers() {
        // A copy, so callers cannot change the list removeMarkers works from.
        return new ArrayList<>(markers);
    }

    private Bitmap createDot() {
        Bitmap bitmap = Bitmap.createBitmap(DOT_SIZE, DOT_SIZE, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        new Canvas(bitmap).drawCircle(DOT_SIZE / 2f, DOT_SIZE / 2f, DOT_SIZE / 2f, paint);
        return bitmap;
    }
}
