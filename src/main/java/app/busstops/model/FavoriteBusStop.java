/*
 * Immutable favourite stop: its number, its name and its lines as a single string, all set once by
 * the constructor.
 */
package app.busstops.model;

public class FavoriteBusStop {

    private final int busStopNumber;
    private final String busStopName;
    private final String busLines;

    public FavoriteBusStop(int number, String name, String lines) {
        this.busStopNumber = number;
        this.busStopName = name;
        this.busLines = lines;
    }

    public int getBusStopNumber() {
        return busStopNumber;
    }

    public String getBusStopName() {
        return busStopName;
    }

    public String getBusLines() {
        return busLines;
    }
}
