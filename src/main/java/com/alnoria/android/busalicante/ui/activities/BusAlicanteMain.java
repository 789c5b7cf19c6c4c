/*
 * Hosts the main screen: a navigation drawer of six rows and a content frame that shows one of
 * three fragments or launches other screens. onCreate reads the stored database_version. With -1
 * or a value below 7 it puts the splash fragment in the frame, hides the action bar and locks the
 * drawer, and only after the onContinue callback does setupContent build the drawer and select
 * position 0. Drawer taps go through selectPosition, which fades the frame out and posts
 * navigateTo on the shared handler 300 ms later; navigateTo then swaps the fragment or starts an
 * activity. currentPosition and isUpdating are saved in onSaveInstanceState and read back on
 * recreation.
 */
package com.alnoria.android.busalicante.ui.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.busstops.mobile.client.dialogs.TransitfyDialog;
import app.busstops.fragments.BusLinesFragment;
import app.busstops.fragments.FavoriteBusStopsFragment;
import app.busstops.fragments.NearbyStopsFragment;
import app.busstops.fragments.SplashFragment;

import com.alnoria.android.busalicante.R;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.util.ArrayList;
import java.util.List;

public  class BusAlicanteMain extends BaseActivity implements SplashFragment.SplashListener{

    /**
     * Indexed in parallel with drawerItemIds and the navigation_drawer_options titles: entry i is
     * the icon of drawer row i, so reordering one array means reordering the others.
     */
    private static final int[] drawerIcons = {
            R.drawable.ic_stars_black_24dp,
            R.drawable.ic_subject_black_24dp,
            R.drawable.ic_drawer_near,
            R.drawable.baseline_get_app_black_24,
            R.drawable.ic_settings_black_24dp,
            R.drawable.ic_info_black_24dp

    };

    /**
     * Layout ids of the six drawer rows. Row i is wired to position drawerPositions.get(i), which
     * navigateTo maps to 0 favorites, 1 lines, 2 nearby stops, 3 openTransitfy, 4 settings and 5
     * about.
     */
    private static final int[] drawerItemIds = {
            R.id.favorite_drawer_item,
            R.id.lines_drawer_item,
            R.id.near_stops_drawer_item,
            R.id.install_transitfy_drawer_item,
            R.id.settings_drawer_item,
            R.id.about_drawer_item
    };

    private String[] drawerTitles;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private View drawerView;
    private Bitmap[] drawerBitmaps;
    /**
     * Created in onCreate; it carries the delayed navigation posted by selectPosition and is
     * cleared in onDestroy.
     */
    private Handler handler;

    private Toolbar toolbar;
    /**
     * Position of the fragment shown in the content frame, or -1 before the first selection.
     * Positions 3 to 5 never become current, since they open other screens.
     */
    private int currentPosition;

    private String positionKey = "current_position";
    private String updateKey = "load_or_update";
    /**
     * True while the splash fragment is loading or updating the database. It is saved across
     * recreation so that a restored activity keeps its action bar hidden and skips setupContent.
     */
    private boolean isUpdating;

    /**
     * Maps a drawer row index to a navigation position. setupDrawer fills it with 0 to 5, so index
     * and position are currently equal.
     */
    private List<Integer> drawerPositions = new ArrayList<>();

    //The views in the drawer that should have toggled states
    private View[] drawerItemViews = null;

    /**
     * Finds the toolbar on first use, installs it as the support action bar and caches it;
     * onCreate calls it before any getSupportActionBar access.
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


    private void styleDrawerItem(View v, boolean isSelected) {
        //Change style of the drawer item
        ImageView icon = v.findViewById(R.id.drawerIcon);
        TextView title = v.findViewById(R.id.drawerTitle);

        // The install row keeps a fixed color and ignores isSelected, so it never looks
        // highlighted.
        if (v.getId() != R.id.install_transitfy_drawer_item) {
            // Regular items use the selected or unselected colors
            icon.setColorFilter(getResources().getColor(isSelected ? R.color.navdrawer_icon_tint_selected : R.color.navdrawer_icon_tint));
            title.setTextColor(getResources().getColor(isSelected ? R.color.navdrawer_text_color_selected : R.color.navdrawer_text_color));
        } else {
            // The Transitfy item always uses its own color
            icon.setColorFilter(getResources().getColor(R.color.navdrawer_icon_install_transitfy));
            title.setTextColor(getResources().getColor(R.color.navdrawer_icon_install_transitfy));
        }
    }

    /**
     * The drawer width is the shorter screen side minus one action bar height, in pixels. Example:
     * a 1080x1920 screen with a 56dp action bar at density 3 gives 1080 - 168 = 912 px, the same
     * in portrait and landscape.
     */
    private int computeDrawerWidth() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;
        int minScreenSize = Math.min(screenWidth, screenHeight);

        TypedValue typedValue = new TypedValue();
        int actionBarSize = -1;
        // Resolves the theme's actionBarSize. If the attribute is not found, the value stays -1
        // and the 56dp fallback below is used.
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) {
            actionBarSize = TypedValue.complexToDimensionPixelSize(
                    typedValue.data,
                    getResources().getDisplayMetrics());
        }
        if (actionBarSize == -1) {
            actionBarSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56, metrics);
        }

        return minScreenSize - actionBarSize;
    }


    /**
     * Must run after drawerLayout is set in onCreate, since the toggle is built on it. It also
     * fills drawerItemViews, which updateDrawerSelection needs before it can restyle anything.
     */
    private void setupDrawer() {
        drawerView = findViewById(R.id.left_drawer);
        final int drawerWidth = computeDrawerWidth();
        final ViewGroup.LayoutParams lp = drawerView.getLayoutParams();
        lp.width = drawerWidth;
        drawerView.setLayoutParams(lp);
        Typeface fontDrawerItems = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");

        TextView rectangleSantander = findViewById(R.id.rectangle_bus_santander);

        TextView rectangleEstimates = findViewById(R.id.rectangle_estimates_pocket);

        rectangleSantander.setTypeface(fontDrawerItems);

        rectangleEstimates.setTypeface(fontDrawerItems);


        // Container holding the drawer items
        View headerView = findViewById(R.id.container_drawer_items);


        // Both callbacks invalidate the options menu so that onPrepareOptionsMenu runs again and
        // hides or shows the search item to match the drawer state.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                BusAlicanteMain.this.supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                BusAlicanteMain.this.supportInvalidateOptionsMenu();
            }
        };
        //Posicion de los items en el NavigationDrawer
        drawerPositions.add(0);
        drawerPositions.add(1);
        drawerPositions.add(2);
        drawerPositions.add(3);
        drawerPositions.add(4);
        drawerPositions.add(5);

        // Sized from drawerPositions, while the loop below runs over drawerIcons.length. Both are
        // six; the id array and the title array must be at least as long, or the loop indexes past
        // their end.
        drawerItemViews = new View[drawerPositions.size()];
        drawerTitles = getResources().getStringArray(R.array.navigation_drawer_options);
        drawerBitmaps = new Bitmap[drawerIcons.length];

        Typeface fontRobotoMedium = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Medium.ttf");

        // For each row: decode its icon, set the font, icon and title, style it as unselected, and
        // bind a click that passes the row's position to onDrawerItemClicked.
        for (int i = 0; i < drawerBitmaps.length; i++) {
            drawerBitmaps[i] = BitmapFactory.decodeResource(getResources(), drawerIcons[i]);
            //Link Drawer item
            View drawerItemView = headerView.findViewById(drawerItemIds[i]);
            ImageView drawerIcon = drawerItemView.findViewById(R.id.drawerIcon);
            TextView drawerTitle = drawerItemView.findViewById(R.id.drawerTitle);
            drawerTitle.setTypeface(fontRobotoMedium);
            //Set the Bitmap
            drawerIcon.setImageBitmap(drawerBitmaps[i]);
            //Set the title
            drawerTitle.setText(drawerTitles[i]);
            //Set unselected
            styleDrawerItem(drawerItemView, false);
            //Attach onClickListener
            final int position = drawerPositions.get(i);
            // position is a final local, so each anonymous listener keeps its own row's value
            // rather than the loop variable.
            drawerItemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onDrawerItemClicked(position);
                }
            });
            //Save the View to highlight the selected drawer item
            drawerItemViews[i] = drawerItemView;
        }

        // With the toggle as drawer listener, the up icon follows drawer slides and the menu
        // invalidation above fires.
        drawerLayout.setDrawerListener(drawerToggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setElevation(0);
    }

    /**
     * On a fresh start, currentPosition is set to -1 so that selectPosition(0) differs from it and
     * navigates to favorites. On restore, the saved position only restyles the drawer and no
     * navigation is posted.
     */
    private void setupContent(final Bundle savedInstanceState) {

        setupDrawer();
        if (savedInstanceState == null) {
            currentPosition = -1;
            selectPosition(0);
        } else {
            currentPosition = savedInstanceState.getInt(positionKey);
            updateDrawerSelection(currentPosition);
        }

        // This is called from the UI thread, so runOnUiThread runs the body at once. The
        // preference flags decide the prompt: while show_transitfy is still false, openTransitfy
        // starts that screen and the flag is set. Once first_run is false and show_transitfy is
        // true, each later setup shows the dialog instead.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SharedPreferences settings = getSharedPreferences("preferencias", MODE_PRIVATE);
                boolean firstRun = settings.getBoolean("first_run", true);
                boolean showedTransitfy = settings.getBoolean("show_transitfy", false);
                if (firstRun) {
                    // commit writes synchronously, so the flag is stored before the next setup
                    // reads it.
                    settings.edit().putBoolean("first_run", false).commit();
                }
                if (!showedTransitfy) {
                    openTransitfy();
                    settings.edit().putBoolean("show_transitfy", true).commit();
                }
                if (!firstRun && showedTransitfy) {
                    final TransitfyDialog transitfyDlg = new TransitfyDialog(BusAlicanteMain.this);
                    transitfyDlg.setPadding(10, 7, 10, 7);
                    transitfyDlg.setTitle(BusAlicanteMain.this.getString(R.string.title_transitfy));
                    transitfyDlg.setMessage(BusAlicanteMain.this.getString(R.string.text_transitfy));
                    transitfyDlg.setNegativeText(BusAlicanteMain.this.getString(R.string.negative_transitfy));
                    transitfyDlg.setPositiveText(BusAlicanteMain.this.getString(R.string.positive_transitfy));
                    transitfyDlg.setNeutralText(BusAlicanteMain.this.getString(R.string.neutral_transitfy));
                    transitfyDlg.setIcon(R.drawable.transitfy);
                    transitfyDlg.show();

                }
            }
        });
    }

    /**
     * Enters the blocking load mode: the action bar is hidden and the drawer locked closed until
     * onContinue undoes both. The isUpdate argument tells SplashFragment whether it is updating
     * (true) or only loading (false) the database.
     */
    private void showUpdateFragment(boolean update) {
        //We are updating the DB and we should block any user interface events
        isUpdating = true;
        getSupportActionBar().hide();
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        Fragment splashFragment = new SplashFragment();
        //Pass a flag to the fragment to indicate we are only loading or updating the DB
        Bundle arguments = new Bundle();
        arguments.putBoolean("isUpdate", update);
        splashFragment.setArguments(arguments);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content_frame, splashFragment);
        transaction.commit();
    }

    @Override
    public void onContinue() {
        isUpdating = false;
        if (drawerLayout != null) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
        setupContent(null);
        onPostCreate(null);
        getSupportActionBar().show();
    }


    @Override
    public void onBackPressed() {
        // Back first closes an open drawer; only with the drawer shut does it leave the activity.
        if (drawerLayout != null && drawerView != null && drawerLayout.isDrawerOpen(drawerView)) {
            drawerLayout.closeDrawer(drawerView);
        } else {
            super.onBackPressed();
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // drawerToggle is null while the splash fragment is shown, since it is only built in
        // setupDrawer.
        if (drawerToggle != null) {
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_navigation_drawer);

        getToolbar();

        SharedPreferences preferences = getSharedPreferences("preferencias", MODE_PRIVATE);
        // -1 means no version is stored and triggers a full load. Any value below 7 triggers an
        // update. A value of 7 or more goes straight to content, unless a restored load is still
        // in progress.
        int databaseVersion = preferences.getInt("database_version", -1);

        handler = new Handler();
        drawerLayout = findViewById(R.id.drawer_layout);
        drawerLayout.setStatusBarBackground(R.color.color_primary_dark);

        // After recreation during a load, the action bar is hidden again because isUpdating
        // carries over. A fresh launch starts with isUpdating false.
        if (savedInstanceState != null) {
            isUpdating = savedInstanceState.getBoolean(updateKey, false);
            if(isUpdating){
                getSupportActionBar().hide();
            }
        } else {
            isUpdating = false;
        }
        if (databaseVersion == -1) {
            showUpdateFragment(false);
        } else if(databaseVersion < 7){
            showUpdateFragment(true);
        } else if (!isUpdating) {
            setupContent(savedInstanceState);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        // The home button toggles the drawer; the item still goes on to super, whose result is
        // returned.
        if (menuItem.getItemId() == android.R.id.home) {
            if (drawerLayout.isDrawerOpen(drawerView)) {
                drawerLayout.closeDrawer(drawerView);
            } else {
                drawerLayout.openDrawer(drawerView);
            }
        }

        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the drawer icon with the drawer state. This is skipped while load mode has not
        // built the toggle.
        if (drawerToggle != null) {
            drawerToggle.syncState();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // If the nav drawer is open, hide action items related to the content view
        if (drawerLayout != null) {
            // Search stays hidden while the drawer covers the content; a menu without
            // action_search is left alone.
            boolean isDrawerOpen = drawerView != null ? drawerLayout.isDrawerOpen(drawerView) : false;
            MenuItem item = menu.findItem(R.id.action_search);
            if(item!=null){
                item.setVisible(!isDrawerOpen);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        //Save what item is selected
        outState.putInt(positionKey, currentPosition);
        outState.putBoolean(updateKey, isUpdating);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A navigation still pending from selectPosition dies with the activity.
        handler.removeCallbacksAndMessages(null);
    }

    private void onDrawerItemClicked(int position) {
        selectPosition(position);
    }



    /**
     * Navigation runs 300 ms later, while the content frame fades out over 150 ms; navigateTo
     * fades it back in, also when the activity has saved its state meanwhile. Tapping the current
     * position does not navigate again.
     */
    private void selectPosition(final int position) {
            // Tapping the current position only closes the drawer. Example: with favorites shown
            // (0), tapping row 1 posts navigation to lines, highlights row 1 and fades the frame.
            // Tapping row 5 then opens about after 300 ms, but currentPosition stays 1 and no fade
            // runs.
            if (currentPosition != position) {
                // Navigate after a short delay
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        navigateTo(position);
                    }
                }, 300);
                // Positions 3 to 5 start other activities, so the highlight, currentPosition and
                // content stay as they are. The frame is not faded, because navigateTo fades back
                // in only for 0 to 2.
                if (position != 5 && position != 4 && position != 3) {
                    // Set the check to the newly selected position
                    updateDrawerSelection(position);
                    currentPosition = position;
                    View view = findViewById(R.id.content_frame);
                    if (view != null) {
                        ViewPropertyAnimator.animate(view)
                                .alpha(0.0f)
                                .setDuration(150);
                    }
                }
            }
            // Runs on every tap, including a tap on the current item.
            drawerLayout.closeDrawer(Gravity.START);
        }

    /**
     * For 0 to 2, the fragment is looked up by its class simple name and created when none is
     * found. It then replaces the content frame while the frame fades back to full opacity over
     * 150 ms. commitAllowingStateLoss lets the commit go through when this delayed runnable fires
     * after onSaveInstanceState, where commit would throw IllegalStateException.
     */
    private void navigateTo(int newPosition) {
        switch (newPosition) {
            case 0:
                String tag = FavoriteBusStopsFragment.class.getSimpleName();
                Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
                if (fragment == null) {
                    fragment = new FavoriteBusStopsFragment();
                }
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.content_frame, fragment);
                View view = findViewById(R.id.content_frame);
                if (view != null) {
                    ViewPropertyAnimator.animate(view)
                            .alpha(1f)
                            .setDuration(150);
                }
                transaction.commitAllowingStateLoss();
                updateDrawerSelection(newPosition);
                break;
            case 1:
                String busLinesTag = BusLinesFragment.class.getSimpleName();
                fragment = getSupportFragmentManager().findFragmentByTag(busLinesTag);
                if (fragment == null) {
                    fragment = new BusLinesFragment();
                }
                transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.content_frame, fragment);
                view = findViewById(R.id.content_frame);
                if (view != null) {
                    ViewPropertyAnimator.animate(view)
                            .alpha(1f)
                            .setDuration(150);
                }
                transaction.commitAllowingStateLoss();
                updateDrawerSelection(newPosition);
                break;
            case 2:
                String nearStopFragment = NearbyStopsFragment.class.getSimpleName();
                fragment = getSupportFragmentManager().findFragmentByTag(nearStopFragment);
                if (fragment == null) {
                    fragment = new NearbyStopsFragment();
                }
                transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.content_frame, fragment);
                view = findViewById(R.id.content_frame);
                if (view != null) {
                    ViewPropertyAnimator.animate(view)
                            .alpha(1f)
                            .setDuration(150);
                }
                transaction.commitAllowingStateLoss();
                updateDrawerSelection(newPosition);
                break;
            // Positions 3 to 5 open separate screens and leave the drawer highlight on the
            // fragment still shown.
            case 5: {
                Intent intent = new Intent(this, AboutActivity.class);
                startActivity(intent);
            }
            break;
            case 4: {
                Intent intent = new Intent(this, PreferenceActivity.class);
                startActivity(intent);
            }
            break;
            case 3:
                openTransitfy();
                break;
            // Only 0 to 5 are valid; any other position throws.
            default:
                throw new IllegalArgumentException("Posicion no valida");
        }
    }

    /**
     * Does nothing until setupDrawer fills drawerItemViews. Otherwise it restyles every row and
     * highlights only the one whose mapped position equals position.
     */
    private void updateDrawerSelection(int position) {
        if (drawerItemViews != null) {
            for (int i = 0; i < drawerItemViews.length; i++) {
                if (i < drawerPositions.size()) {
                    int thisPosition = drawerPositions.get(i);
                    styleDrawerItem(drawerItemViews[i], position == thisPosition);
                }
            }
        }
    }

    /**
     * Shared by the drawer install row and the prompt in setupContent.
     */
    private void openTransitfy() {
        Intent intent = new Intent(this, TransitfyActivity.class);
        startActivity(intent);
    }
}
