/*
 * Shows the stops of one bus line as swipeable tabs, one page per route of that line. onCreate
 * reads the line id from the launching intent's extras and queries the routes content provider for
 * that id. It copies each row's route id and name into two parallel arrays and hands them to a
 * pager adapter, and a tab strip then mirrors the pager. The map menu item forwards the line's id,
 * number and name to the route map screen under the same extra keys.
 */
package com.alnoria.android.busalicante.ui.activities;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;
import com.alnoria.android.busalicante.R;
import com.alnoria.android.busalicante.database.BusAlicanteContract;

import app.ui.adapters.RoutesPagerAdapter;

public class BusStopsActivity extends BaseActivity {

    private ViewPager viewPager;

    private RoutesPagerAdapter pagerAdapter;

    private Toolbar toolbar; // Variable de la Actionbar

    /**
     * Finds the toolbar only on the first call and installs it as the support action bar; later
     * calls return the cached view. If the layout has no such view this returns null and sets no
     * action bar.
     */
    protected Toolbar getToolbar() { // Método que obtiene la Actionbar si no existe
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
        setContentView(R.layout.bus_stops_activity);

        // Called for its side effect of installing the toolbar as action bar, which the up-button
        // calls at the end of onCreate use.
        getToolbar(); // Obtenemos la Actionbar

        // Obtenemos el número de sentidos de la línea
        String[] routeColumns = new String[]{
                BaseColumns._ID,
                "route_id",
                "route_name"
        };

        // getExtras() is used directly, so the launching intent must carry extras; an absent key
        // makes getInt return 0.
        final int busLineId = getIntent().getExtras().getInt("com.alnoria.tus.fragments.BusStopsFragment.BusLineId");

        ContentResolver cr = getContentResolver();
        Cursor routesCursor = cr.query(BusAlicanteContract.Routes
                .buildUriForId(busLineId), routeColumns, null, null, null);

        // Both arrays are sized from the row count, so the loop below fills every slot exactly
        // once; with zero rows both arrays are empty.
        int[] routeIds = new int[routesCursor.getCount()];
        String[] routeNames = new String[routesCursor.getCount()];

        if (routesCursor.moveToFirst()) {
            int i = 0;
            do {
                // Indexes follow routeColumns: 1 is route_id and 2 is route_name.
                routeIds[i] = routesCursor.getInt(1);
                routeNames[i] = routesCursor.getString(2);
                i++;
            } while (routesCursor.moveToNext());
        }
        // Closed as soon as both arrays are filled; nothing reads the cursor after this.
        routesCursor.close();

        viewPager = findViewById(R.id.viewpager);
        pagerAdapter = new RoutesPagerAdapter(getSupportFragmentManager(), routeIds, routeNames);
        viewPager.setAdapter(pagerAdapter);

        // Usamos el plugin de la tira de pestañas
        PagerSlidingTabStrip tabsStrip = findViewById(R.id.tabs);
        // setViewPager reads the pager's adapter for the tab count and titles, so the adapter is
        // attached above first.
        tabsStrip.setViewPager(viewPager);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_bus_stops, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home: // Si se pulsa el botón back llamamos a onBackPressed
                onBackPressed();
                return true;

            case R.id.action_map: // Show map of routes
                // The map screen reads the same three keys from its own intent, so all three are
                // copied across unchanged.
                Intent intent = new Intent(this, MapRoutesActivity.class);

                final int busLineId = getIntent().getExtras().getInt("com.alnoria.tus.fragments.BusStopsFragment.BusLineId");
                final String busLineNumber = getIntent().getExtras().getString("com.alnoria.tus.fragments.BusStopsFragment.buslinenumber");
                final String busLineName = getIntent().getExtras().getString("com.alnoria.tus.fragments.BusStopsFragment.buslinename");

                intent.putExtra("com.alnoria.tus.fragments.BusStopsFragment.BusLineId", busLineId);
                intent.putExtra("com.alnoria.tus.fragments.BusStopsFragment.buslinenumber", busLineNumber);
                intent.putExtra("com.alnoria.tus.fragments.BusStopsFragment.buslinename", busLineName);

                startActivity(intent);
                return true;
            default:
                // Si no se ha pulsado el botón back ejecutamos el método de la clase padre
                return super.onOptionsItemSelected(item);
        }
    }
}
