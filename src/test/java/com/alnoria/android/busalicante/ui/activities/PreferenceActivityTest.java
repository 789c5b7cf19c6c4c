/*
 * Checks under Robolectric that choosing a map type and a nearby range on the preference screen
 * changes what NearbyPrefs reads back. The test builds the activity, takes the preference fragment
 * from the content frame and checks the starting values of 1 and 500. It then feeds "2" and "1000"
 * through the same listener-then-store steps that a dialog pick takes.
 */
package com.alnoria.android.busalicante.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import app.prefs.NearbyPrefs;

import com.alnoria.android.busalicante.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferenceActivityTest {

    @Test
    public void aChosenMapTypeAndRangeReachNearbyPrefs() {
        PreferenceActivity activity = Robolectric.buildActivity(PreferenceActivity.class).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(1, NearbyPrefs.getMapType(context));
        assertEquals(500, NearbyPrefs.getRange(context));

        choose(fragment.findPreference("map_type"), "2");
        choose(fragment.findPreference("nearby_range"), "1000");

        assertEquals(2, NearbyPrefs.getMapType(context));
        assertEquals(1000, NearbyPrefs.getRange(context));
    }

    /** What ListPreference does when the user picks an entry in its dialog. */
    private static void choose(ListPreference preference, String value) {
        // setValue runs only after the change listener accepts the value, as in a real pick. A
        // listener that refuses it fails the test here, so no refused value is stored.
        assertTrue(preference.callChangeListener(value));
        preference.setValue(value);
    }
}
