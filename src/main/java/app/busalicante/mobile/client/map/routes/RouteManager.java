/*
 * Routes and the map may arrive in either order: addRoute draws a selected route at once if a map
 * is set, and setMap draws every selected route already held, while show does nothing as long as
 * the map is null.
 */
package app.busalicante.mobile.client.map.routes;

import com.google.android.gms.maps.GoogleMap;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the routes of the screen and shows the selected ones on the map, whichever of the two
 * arrives first.
 */
public class RouteManager {

    private final List<Route> routes = new ArrayList<>();
    private GoogleMap map;

    public void setMap(GoogleMap map) {
        this.map = map;
        for (Route route : routes) {
            if (route.isSelected()) {
                show(route);
            }
        }
    }

    public void addRoute(Route route) {
        routes.add(route);
        if (route.isSelected()) {
            show(route);
        }
    }

    public void clearRoutes() {
        for (Route route : routes) {
            route.removeMarkers();
            route.removeStops();
        }
        routes.clear();
    }

    public void destroy() {
        clearRoutes();
        // Routes added after destroy are kept but not drawn until setMap is called again.
        map = null;
    }

    private void show(Route route) {
        if (map != null) {
            route.addMarkers(map);
            route.addStops(map);
        }
    }
}
