package app.busalicante.mobile.client.model;

/**
 * A vehicle of a line: the id of the route it runs and where it is. Filled by Gson.
 */
public class LineInfo {

    private int id;
    private double latitude;
    private double longitude;

    public int getId() {
        return id;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
