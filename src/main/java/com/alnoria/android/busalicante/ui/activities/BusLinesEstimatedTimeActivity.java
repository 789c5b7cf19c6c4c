/*
 * Shows estimates and information for one bus stop in two swipeable tabs, with the stop name as a
 * header, a floating button that adds the stop to or removes it from favorites, and a banner ad.
 * The stop number and name come from intent extras, and the favorite state lives in a content
 * provider keyed by stop number. isFavorite is a local copy of that state: updateFavoriteIcon
 * reads it from the provider, a button click flips it after writing, and the undo actions write
 * back and read it again. The ad view follows the activity's pause, resume and destroy calls.
 */
package com.alnoria.android.busalicante.ui.activities;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import app.ui.adapters.TabsPagerAdapter;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.listeners.ActionClickListener;
import com.nispok.snackbar.enums.SnackbarType;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.melnykov.fab.FloatingActionButton;
import com.alnoria.android.busalicante.R;
import com.alnoria.android.busalicante.database.BusAlicanteContract.FavoriteBusStops;

public class BusLinesEstimatedTimeActivity extends BaseActivity{

    private Toolbar toolbar;
    private ViewPager viewPager;
    private TabsPagerAdapter pagerAdapter;
    private AdView adView;
    private boolean isFavorite = false;
    private FloatingActionButton fab;

    /**
     * Tab titles in page order: index 0 labels the estimates tab and index 1 the information tab
     * passed to TabsPagerAdapter.
     */
    private int tabTitleIds[] = {
            R.string.estimates,
            R.string.information,
    };


    /**
     * Queries the provider row for the stop id from the intent extras and counts the results; any
     * row means favorite. It needs fab to be assigned, so in onCreate it runs only after the
     * button is found.
     */
    private void updateFavoriteIcon() {
        int busStop = getIntent().getExtras().getInt("com.alnoria.tus.fragments.BusLinesEstimatedTime.BusStop");
        Cursor cursor = getContentResolver().query(FavoriteBusStops.buildUriForId(busStop), new String[]{"_id"}, null, null, null);
        isFavorite = cursor.getCount() > 0;
        cursor.close();
        fab.setImageResource(isFavorite ? R.drawable.ic_star_white_24dp : R.drawable.ic_star_outline_white_24dp);
    }

    /**
     * The lookup and setSupportActionBar run only until a call finds the view; later calls return
     * the cached toolbar.
     */
    protected Toolbar getToolbar() {
        if (toolbar == null) {
            toolbar = findViewById(R.id.toolbar_actionbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        return toolbar;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bus_lines_estimated_time_activity);

        getToolbar();
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.estimates);
        viewPager = findViewById(R.id.viewpager);
        pagerAdapter = new TabsPagerAdapter(getSupportFragmentManager(), new String[]{getString(tabTitleIds[0]), getString(tabTitleIds[1])});

        viewPager.setAdapter(pagerAdapter);

        // Only page selection matters here. The action bar title follows the tab: estimates for
        // page 0 and lines for page 1; other positions leave it unchanged.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int position) {
            }

            @Override
            public void onPageSelected(int position) {
                switch (position){
                    case 0:
                        getSupportActionBar().setTitle(R.string.estimates);
                    break;
                    case 1:
                        getSupportActionBar().setTitle(R.string.lines);
                    break;
                }

            }
        });


        String name = getIntent().getExtras().getString("com.alnoria.tus.fragments.BusLinesEstimatedTime.BusStopName");
        TextView busStopName = findViewById(R.id.titleBusStop);
        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Medium.ttf");
        busStopName.setTypeface(font);
        busStopName.setText(name);

        //Botones flotantes para añadir a favoritos
        fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Snackbar snackbar;
                // The branch follows isFavorite as it stood before this tap: a favorite is
                // deleted, otherwise it is inserted, and a snackbar with an undo action reports
                // the change.
                if (isFavorite) {
                    final int busStop = getIntent().getExtras().getInt("com.alnoria.tus.fragments.BusLinesEstimatedTime.BusStop");
                    getContentResolver().delete(FavoriteBusStops.buildUriForId(busStop), null, null);

                    snackbar = Snackbar.with(getApplicationContext());
                    snackbar.type(SnackbarType.MULTI_LINE);
                    // The stop number fills the format placeholder in the message string.
                    snackbar.text(String.format(getString(R.string.deleted_favorite_bus_stop), busStop));
                    snackbar.actionLabel(R.string.undo);
                    snackbar.actionColorResource(R.color.snackbar_action_button_default);
                    // The snackbar stays up after undo is pressed, until its short duration ends.
                    snackbar.dismissOnActionClicked(false);
                    snackbar.duration(Snackbar.SnackbarDuration.LENGTH_SHORT);
                    snackbar.actionListener(new ActionClickListener() {
                        @Override
                        public void onActionClicked(Snackbar clickedSnackbar) {
                            // Undo reinserts the stop and then re-reads the provider, so the icon
                            // matches the stored row rather than the flipped flag.
                            ContentValues values = new ContentValues();
                            values.put("favorite_bus_stop", busStop);
                            getContentResolver().insert(FavoriteBusStops.CONTENT_URI, values);
                            updateFavoriteIcon();
                        }
                    });
                }
                else{
                    final int busStop = getIntent().getExtras().getInt("com.alnoria.tus.fragments.BusLinesEstimatedTime.BusStop");
                    ContentValues values = new ContentValues();
                    values.put("favorite_bus_stop", busStop);
                    getContentResolver().insert(FavoriteBusStops.CONTENT_URI, values);

                    snackbar = Snackbar.with(getApplicationContext());
                    snackbar.type(SnackbarType.MULTI_LINE);
                    snackbar.text(String.format(getString(R.string.added_favorite_bus_stop), busStop));
                    snackbar.actionLabel(R.string.undo);
                    snackbar.actionColorResource(R.color.snackbar_action_button_default);
                    snackbar.dismissOnActionClicked(false);
                    snackbar.duration(Snackbar.SnackbarDuration.LENGTH_SHORT);
                    snackbar.actionListener(new ActionClickListener() {
                        @Override
                        public void onActionClicked(Snackbar clickedSnackbar) {
                            // Undo deletes the stop again and re-reads the provider to restore the
                            // outline star.
                            getContentResolver().delete(FavoriteBusStops.buildUriForId(busStop), null, null);
                            updateFavoriteIcon();
                        }
                    });
                }
                SnackbarManager.show(snackbar, BusLinesEstimatedTimeActivity.this);
                // The flag is set from the tap itself rather than read back from the provider; the
                // next updateFavoriteIcon call replaces it with the stored state.
                isFavorite = !isFavorite;
                fab.setImageResource(isFavorite?R.drawable.ic_star_white_24dp:R.drawable.ic_star_outline_white_24dp);

            }
        });


        // Sets the initial star from the provider now that fab exists.
        updateFavoriteIcon();
        //ADS
        adView = findViewById(R.id.ads);
        AdRequest adRequest = new AdRequest.Builder().build();
        // The banner is made visible only once an ad has loaded.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adView.setVisibility(View.VISIBLE);
            }
        });
        adView.loadAd(adRequest);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The ad view's lifecycle follows the activity: it is destroyed here, paused in onPause
        // and resumed in onResume.
        adView.destroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem){

        switch (menuItem.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        adView.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        adView.resume();
    }
}
