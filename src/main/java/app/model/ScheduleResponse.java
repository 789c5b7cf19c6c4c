package app.model;

import java.util.List;

/**
 * Body of EstimateApi.getEstimateByStop: {"estimates": [{"line", "route", "first", "second"}]}.
 */
public class ScheduleResponse {

    private List<RouteTimes> estimates;

    public List<RouteTimes> getEstimates() {
        return estimates;
    }
}
