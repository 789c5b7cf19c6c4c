/*
 * Every start forces a network load: loadInBackground builds a Retrofit client from the
 * estimates_server_url string and runs the vehicles request for the line synchronously on the
 * loader thread, with no result cached between starts.
 */
package app.loaders;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.alnoria.android.busalicante.R;

import app.api.VehicleApi;
import app.busalicante.mobile.client.model.LineInfo;

import java.io.IOException;
import java.util.List;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Loads the vehicles of a line from the estimates server. Null when the request fails.
 */
public class SignedApiLoader extends AsyncTaskLoader<List<LineInfo>> {

    private final String lineNumber;

    public SignedApiLoader(Context context, String lineNumber) {
        super(context);
        this.lineNumber = lineNumber;
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }

    @Override
    public List<LineInfo> loadInBackground() {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(getContext().getString(R.string.estimates_server_url))
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        try {
            Response<List<LineInfo>> response = retrofit.create(VehicleApi.class)
                    .getVehiclesByLine(lineNumber).execute();
            // A successful reply passes the parsed body as it is, which can itself be null; an
            // error status gives null, just as an IOException does.
            return response.isSuccessful() ? response.body() : null;
        } catch (IOException e) {
            return null;
        }
    }
}
