// A stand-in for the operator's estimates and vehicles server, answering from the app's bundled network and the clock.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every route has buses leaving its first stop every headway seconds (8 to 12 minutes by route)
 * and running its stops in order at SPEED metres a second, so positions follow from the clock.
 * GET /ajax/microsite/isae-estimate-by-stop?code=N -> {"estimates":[{"line","route","first":{"seconds","meters"},"second":{…}}]}
 * GET /vehicles?line=NN -> [{"id":routeId,"latitude","longitude"}]
 */
public class EstimatesServer {

    static final double SPEED = 5.0;
    private static final Pattern INSERT =
            Pattern.compile("INSERT INTO (\\w+) \\((.*?)\\) VALUES \\((.*)\\);?", Pattern.CASE_INSENSITIVE);

    /** A route: its stops in travel order and the distance of each from the first. */
    static class Route {
        int id;
        String name, line;
        List<String> stops = new ArrayList<>();
        List<double[]> points = new ArrayList<>();
        List<Double> along = new ArrayList<>();

        int headway() { return 480 + Math.floorMod(id, 9) * 30; }

        double length() { return along.isEmpty() ? 0 : along.get(along.size() - 1); }
    }

    private final List<Route> routes = new ArrayList<>();

    EstimatesServer(File assets) throws IOException {
        Map<String, String> lineNumbers = new HashMap<>();
        for (Map<String, String> row : read(new File(assets, "bus_lines.sql"))) {
            lineNumbers.put(row.get("line_id"), row.get("line_number"));
        }
        Map<String, double[]> stops = new HashMap<>();
        for (Map<String, String> row : read(new File(assets, "bus_stops.sql"))) {
            stops.put(key(row.get("bus_stop_number")), new double[]{
                    Double.parseDouble(row.get("bus_stop_latitude")),
                    Double.parseDouble(row.get("bus_stop_longitude"))});
        }
        Map<String, Route> byId = new LinkedHashMap<>();
        for (Map<String, String> row : read(new File(assets, "routes.sql"))) {
            Route route = new Route();
            route.id = Integer.parseInt(row.get("route_id"));
            route.name = row.get("route_name");
            route.line = lineNumbers.get(row.get("line_id"));
            byId.put(row.get("route_id"), route);
        }
        for (Map<String, String> row : read(new File(assets, "routes_with_bus_stops.sql"))) {
            Route route = byId.get(row.get("route_id"));
            String stop = key(row.get("bus_stop_number"));
            double[] point = stops.get(stop);
            if (route == null || point == null) {
                continue;
            }
            double previous = route.along.isEmpty() ? 0
                    : route.length() + metres(route.points.get(route.points.size() - 1), point);
            route.stops.add(stop);
            route.points.add(point);
            route.along.add(previous);
        }
        routes.addAll(byId.values());
    }

    /** Rows of an SQL asset, one INSERT a line, as column to value. */
    static List<Map<String, String>> read(File file) throws IOException {
        List<Map<String, String>> rows = new ArrayList<>();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            Matcher m = INSERT.matcher(line.trim());
            if (!m.matches()) {
                continue;
            }
            String[] cols = m.group(2).split(",");
            String[] vals = m.group(3).split(",");
            Map<String, String> row = new HashMap<>();
            for (int i = 0; i < cols.length && i < vals.length; i++) {
                row.put(cols[i].trim(), vals[i].trim().replaceAll("^['\"]|['\"]$", ""));
            }
            rows.add(row);
        }
        return rows;
    }

    static double metres(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]);
        double dLon = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a[0]))
                * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    /**
     * Bus n of a route leaves the first stop at n * headway seconds of the epoch and waits there
     * the headway before; its metres to a stop are those along the route from where it is.
     */
    String estimates(String stop, double now) {
        StringBuilder out = new StringBuilder("{\"estimates\":[");
        boolean firstRow = true;
        for (Route route : routes) {
            List<double[]> arrivals = new ArrayList<>();
            for (int i = 0; i < route.stops.size(); i++) {
                if (!route.stops.get(i).equals(stop)) {
                    continue;
                }
                double offset = route.along.get(i) / SPEED;
                long n = (long) Math.ceil((now - offset) / route.headway());
                arrivals.add(new double[]{n * route.headway() + offset - now, route.along.get(i)});
                arrivals.add(new double[]{(n + 1) * route.headway() + offset - now, route.along.get(i)});
            }
            if (arrivals.isEmpty()) {
                continue;
            }
            arrivals.sort((a, b) -> Double.compare(a[0], b[0]));
            out.append(firstRow ? "" : ",").append("{\"line\":").append(quote(route.line))
                    .append(",\"route\":").append(quote(route.name))
                    .append(",\"first\":").append(bus(arrivals.get(0)))
                    .append(",\"second\":").append(bus(arrivals.get(1))).append('}');
            firstRow = false;
        }
        return out.append("]}").toString();
    }

    private static String bus(double[] arrival) {
        return "{\"seconds\":" + Math.round(arrival[0])
                + ",\"meters\":" + Math.round(Math.min(arrival[0] * SPEED, arrival[1])) + "}";
    }

    private static String quote(String s) {
        return s == null ? "null" : "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /** Every bus now on the line's routes, the next one waiting at the first stop. */
    String vehicles(String line, double now) {
        StringBuilder out = new StringBuilder("[");
        for (Route route : routes) {
            if (line == null || !line.equals(route.line) || route.points.size() < 2) {
                continue;
            }
            int h = route.headway();
            for (long n = (long) Math.ceil((now - route.length() / SPEED) / h); n * h <= now + h; n++) {
                double d = Math.max(0, (now - n * h) * SPEED);
                int i = 1;
                while (i < route.along.size() - 1 && route.along.get(i) < d) {
                    i++;
                }
                double start = route.along.get(i - 1);
                double span = route.along.get(i) - start;
                double f = span <= 0 ? 0 : Math.min(1, (d - start) / span);
                double[] a = route.points.get(i - 1);
                double[] b = route.points.get(i);
                out.append(out.length() > 1 ? "," : "").append("{\"id\":").append(route.id)
                        .append(",\"latitude\":").append(a[0] + (b[0] - a[0]) * f)
                        .append(",\"longitude\":").append(a[1] + (b[1] - a[1]) * f).append('}');
            }
        }
        return out.append(']').toString();
    }

    private static String param(HttpExchange exchange, String name) {
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    /** Stop numbers compare as numbers when they are numbers ("012" is stop 12). */
    static String key(String stop) {
        return stop == null ? null : stop.trim().replaceFirst("^0+(?=\\d)", "");
    }

    private static void send(HttpExchange exchange, String path, String body) throws IOException {
        boolean found = exchange.getRequestURI().getPath().equals(path);
        byte[] bytes = (found ? body : "{}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(found ? 200 : 404, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    public static HttpServer start(int port, File assetsDir) throws IOException {
        EstimatesServer data = new EstimatesServer(assetsDir);
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        String estimates = "/ajax/microsite/isae-estimate-by-stop";
        server.createContext(estimates, exchange -> send(exchange, estimates,
                data.estimates(key(param(exchange, "code")), System.currentTimeMillis() / 1000.0)));
        server.createContext("/vehicles", exchange -> send(exchange, "/vehicles",
                data.vehicles(param(exchange, "line"), System.currentTimeMillis() / 1000.0)));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8377;
        File assets = new File(args.length > 1 ? args[1] : "src/main/assets");
        start(port, assets);
        System.out.println("Estimates server on http://localhost:" + port + "/ with " + assets);
    }
}
