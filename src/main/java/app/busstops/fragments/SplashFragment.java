/*
 * Prepares the local database and lets the user continue once it is ready. A background task opens
 * the database through its helper, so the helper can create or upgrade it, then records the
 * database version in preferences. When the task completes, it hides the progress bar, sets the
 * loaded message and enables the continue button. A click on that button is passed to the host
 * activity through SplashListener.onContinue.
 */
package app.busstops.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.alnoria.android.busalicante.R;
import com.alnoria.android.busalicante.database.BusAlicanteDatabaseHelper;

public class SplashFragment extends Fragment
{
    private ProgressBar progressBar;
    private Button continueButton;
    private TextView loadingText;

    /**
     * Set in onAttach from the host activity, which must implement SplashListener.
     */
    private SplashListener listener;

    /**
     * doInBackground runs off the main thread, while onPostExecute runs on it, so views can be
     * changed there.
     */
    private class DatabaseLoadTask extends AsyncTask<Void, Integer, Boolean>
    {
        private Context context;

        public DatabaseLoadTask(Context context)
        {
            this.context = context;
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            // Opening and closing the database is enough for SQLiteOpenHelper to run its create or
            // upgrade step; the handle is not kept.
            SQLiteOpenHelper databaseHelper = new BusAlicanteDatabaseHelper(context);
            databaseHelper.getReadableDatabase();
            databaseHelper.close();

            // commit writes synchronously, which blocks only this background thread.
            SharedPreferences preferences = context.getSharedPreferences("preferencias", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("database_version", 7);
            editor.commit();

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            super.onPostExecute(result);

            progressBar.setVisibility(View.INVISIBLE);
            loadingText.setText(R.string.loaded_data);
            continueButton.setEnabled(true);
        }
    }

    /**
     * Runs after onCreateView, so loadingText is bound. The fragment needs arguments, and a
     * missing isUpdate reads as false.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        Bundle args = getArguments();

        boolean isUpdate = args.getBoolean("isUpdate");

        if (isUpdate)
        {
            loadingText.setText(R.string.update_data);
        }

        DatabaseLoadTask task = new DatabaseLoadTask(getActivity());
        task.execute();
    }

    /**
     * Turns a host activity that does not implement SplashListener into an error whose message
     * names the interface.
     */
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        try
        {
            listener = (SplashListener) activity;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString() + " must implement " + SplashListener.class.getSimpleName());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.splash, container, false);

        progressBar = v.findViewById(R.id.loadingData);
        continueButton = v.findViewById(R.id.btn_continuar);

        // onPostExecute enables this button once loading ends.
        continueButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                listener.onContinue();
            }
        });

        // Loads the font from the app's assets each time the view is created.
        Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Medium.ttf");

        continueButton.setTypeface(typeface);

        loadingText = v.findViewById(R.id.text_loading);

        return v;
    }

    public interface SplashListener
    {
        /**
         * Este método se lanza al pulsar continuar una vez finalizada la carga de la base de datos.
         */
        void onContinue();
    }

}
