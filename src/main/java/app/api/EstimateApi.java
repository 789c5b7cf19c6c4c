/*
 * Declares a Retrofit GET call that fetches arrival estimates for one stop, sent as the code query
 * parameter and parsed into a ScheduleResponse.
 */
package app.api;

import app.model.ScheduleResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface EstimateApi {

    @GET("ajax/microsite/isae-estimate-by-stop?lang=es&__internal__=1")
    Call<ScheduleResponse> getEstimateByStop(@Query("code") String code);

}
