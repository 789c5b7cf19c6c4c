package app.busalicante.mobile.client.ui.fragments;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

import com.alnoria.android.busalicante.R;

/**
 * Settings screen: map type and nearby range. Each list shows its chosen entry as summary
 * (useSimpleSummaryProvider in res/xml/preferences.xml).
 */
public class PreferencesFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preferences, rootKey);
    }
}
