/*
 * Checks the intents two screens send out, reading each one from the shadow activity's queue
 * instead of launching it. The about screen's button sends a chooser that wraps an email intent to
 * the contact address. The Transitfy screen's install button first tries the store app by a market
 * URI, and falls back to the web listing when no activity can take that intent.
 */
package com.alnoria.android.busalicante.ui.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.TextView;

import com.alnoria.android.busalicante.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void theFabStartsAnEmailChooserToTheContact() {
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        activity.findViewById(R.id.fab).performClick();

        // The button starts a chooser, and the email intent sits inside it under EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", email.getType());
        assertArrayEquals(new String[]{activity.getString(R.string.email_contact)},
                email.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void installOpensTheStoreListingOrElseTheWebPage() {
        TransitfyActivity activity = Robolectric.buildActivity(TransitfyActivity.class).setup().get();
        // The features text must be filled in when the screen is set up.
        assertFalse(((TextView) activity.findViewById(R.id.tv_features_view)).getText().toString().isEmpty());

        activity.findViewById(R.id.btnInstall).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        // With activity checks off, the store intent is recorded even though nothing in the test
        // could handle it.
        assertEquals("com.android.vending", store.getPackage());
        assertEquals("market", store.getData().getScheme());

        // Without the store app, the web listing opens instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse(
                "https://play.google.com/store/apps/details?id=com.example.android.transitfy"));
        // The web intent can be resolved only because this browser entry is registered for that
        // exact URL.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, browser);
        activity.findViewById(R.id.btnInstall).performClick();
        assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }
}
