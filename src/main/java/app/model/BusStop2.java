package app.model;

/**
 * A nearby stop and its distance from the user; the natural order is nearest first.
 */
public class BusStop2 implements Comparable<BusStop2> {

    private final String name;
    private final int number;
    private final int meters;

    public BusStop2(String name, int number, int meters) {
        this.name = name;
        this.number = number;
        this.meters = meters;
    }

    public String getName() {
        return name;
    }

    public int getNumber() {
        return number;
    }

    public int getMeters() {
        return meters;
    }

    @Override
    public int compareTo(BusStop2 other) {
        return Integer.compare(meters, other.meters);
    }
}
