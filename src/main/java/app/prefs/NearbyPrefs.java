package app.prefs;

import android.content.Context;

import androidx.preference.PreferenceManager;

/**
 * Reads the settings shown by PreferencesFragment. ListPreference stores its values as strings.
 */
public final class NearbyPrefs {

    private NearbyPrefs() {
    }

    /** GoogleMap map type: 1 normal, 2 satellite, 3 terrain, 4 hybrid. */
    public static int getMapType(Context context) {
        return getInt(context, "map_type", 1);
    }

    /** Search range for nearby stops, in meters. */
    public static int getRange(Context context) {
        return getInt(context, "nearby_range", 500);
    }

    private static int getInt(Context context, String key, int defaultValue) {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(key, String.valueOf(defaultValue)));
    }
}
