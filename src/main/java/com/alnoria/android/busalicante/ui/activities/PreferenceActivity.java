package com.alnoria.android.busalicante.ui.activities;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import app.busalicante.mobile.client.ui.fragments.PreferencesFragment;

import com.alnoria.android.busalicante.R;

/**
 * Hosts PreferencesFragment under the toolbar, with back navigation from the home icon.
 */
public class PreferenceActivity extends AppCompatActivity {

    private Toolbar toolbar; // Variable de la Actionbar

    /**
     * Looks up the toolbar once and installs it as the support action bar. If the layout has none,
     * it returns null.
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

        setContentView(R.layout.preferences_layout);

        // Must run before getSupportActionBar() below, since that bar only exists once the toolbar
        // is installed.
        getToolbar(); // Obtenemos la Actionbar

        // Mostramos el Fragment de las Preferencias
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content_frame, new PreferencesFragment());
        transaction.commit();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(R.string.menu_settings);
        getSupportActionBar().setElevation(0); // No tiene sombra la Actionbar
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: // Si se pulsa el botón back llamamos a onBackPressed
                onBackPressed();
                return true;
            default:
                // Si no se ha pulsado el botón back ejecutamos el método de la clase padre
                return super.onOptionsItemSelected(item);
        }
    }
}
