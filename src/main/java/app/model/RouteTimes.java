package app.model;

/**
 * Estimates of one route at a stop: the next two buses. Filled by Gson from the server's body.
 */
public class RouteTimes {

    private String line;
    private String route;
    private Estimate first;
    private Estimate second;

    /**
     * One bus: seconds and meters until it reaches the stop, negative when there is none.
     */
    public static class Estimate {

        private int seconds = -1;
        private int meters = -1;

        public int getSeconds() {
            return seconds;
        }

        public int getMeters() {
            return meters;
        }
    }

    public String getLineNumber() {
        return line;
    }

    public String getRouteName() {
        return route;
    }

    public Estimate getFirstEstimate() {
        return first != null ? first : new Estimate();
    }

    public Estimate getSecondEstimate() {
        return second != null ? second : new Estimate();
    }
}
