/*
 * Each start forces a fresh load: loadInBackground builds a Retrofit client for the estimates
 * server, asks for the stop's estimates synchronously on the loader thread, copies them into a new
 * list and sorts it. A sortOrder other than 1 or 2 keeps the server's order, and a successful
 * reply with no body or no estimates gives an empty list rather than null.
 */
package app.loaders;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.alnoria.android.busalicante.R;

import app.api.EstimateApi;
import app.model.RouteTimes;
import app.model.ScheduleResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Loads the estimates of a stop from the estimates server. Null when the request fails.
 * sortOrder 1 sorts by line number, 2 by the first bus's time (rows without one last).
 */
public class LineScheduleLoader extends AsyncTaskLoader<List<RouteTimes>> {

    private final int busStop;
    private final int sortOrder;

    public LineScheduleLoader(Context context, int busStop, int sortOrder) {
        super(context);
        this.busStop = busStop;
        this.sortOrder = sortOrder;
    }

    @Override
    protected void onStartLoading() {
        // Nothing is cached, so every start of the loader requests the estimates again.
        forceLoad();
    }

    @Override
    public List<RouteTimes> loadInBackground() {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(getContext().getString(R.string.estimates_server_url))
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        Response<ScheduleResponse> response;
        try {
            response = retrofit.create(EstimateApi.class)
                    .getEstimateByStop(String.valueOf(busStop)).execute();
        } catch (IOException e) {
            return null;
        }
        if (!response.isSuccessful()) {
            return null;
        }
        List<RouteTimes> rows = new ArrayList<>();
        if (response.body() != null && response.body().getEstimates() != null) {
            rows.addAll(response.body().getEstimates());
        }
        if (sortOrder == 1) {
            Collections.sort(rows, new Comparator<RouteTimes>() {
                @Override
                public int compare(RouteTimes a, RouteTimes b) {
                    int byLine = compareLines(a.getLineNumber(), b.getLineNumber());
                    // Equal line numbers fall back to route name; String.valueOf turns a null name
                    // into "null" instead of throwing.
                    return byLine != 0 ? byLine
                            : String.valueOf(a.getRouteName()).compareTo(String.valueOf(b.getRouteName()));
                }
            });
        } else if (sortOrder == 2) {
            Collections.sort(rows, new Comparator<RouteTimes>() {
                @Override
                public int compare(RouteTimes a, RouteTimes b) {
                    int sa = a.getFirstEstimate().getSeconds();
                    int sb = b.getFirstEstimate().getSeconds();
                    // Negative seconds count as no time and map to Long.MAX_VALUE, so 120, -1 and
                    // 45 sort as 45, 120, -1.
                    return Long.compare(sa < 0 ? Long.MAX_VALUE : sa, sb < 0 ? Long.MAX_VALUE : sb);
                }
            });
        }
        return rows;
    }

    /**
     * Numeric line numbers compare as numbers ("3" before "21"), others as text.
     */
    private static int compareLines(String a, String b) {
        try {
            // If either side is not a number, or is null, the exception sends both to plain text
            // comparison, e.g. "10" before "9A".
            return Integer.compare(Integer.parseInt(a.trim()), Integer.parseInt(b.trim()));
        } catch (RuntimeException e) {
            return String.valueOf(a).compareTo(String.valueOf(b));
        }
    }
}
