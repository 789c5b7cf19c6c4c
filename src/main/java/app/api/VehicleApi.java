package app.api;

import app.busalicante.mobile.client.model.LineInfo;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface VehicleApi {

    /**
     * The vehicles now running the routes of a line, by line number.
     */
    @GET("vehicles")
    Call<List<LineInfo>> getVehiclesByLine(@Query("line") String line);

}
