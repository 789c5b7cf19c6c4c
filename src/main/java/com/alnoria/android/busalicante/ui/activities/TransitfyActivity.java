/*
 * Shows a screen promoting a separate app. An install button opens the app's store listing, and
 * two text views show descriptions rendered from HTML string resources. The toolbar's up button
 * behaves like back.
 */
package com.alnoria.android.busalicante.ui.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.alnoria.android.busalicante.R;

public class TransitfyActivity extends BaseActivity {

    private Toolbar toolbar;
    private Button installButton;
    private TextView startView;
    private TextView featuresView;

    /**
     * Looks the toolbar up once and caches it. setSupportActionBar runs only when the layout has one.
     */
    protected Toolbar getToolbar() {
        if (this.toolbar == null) {
            this.toolbar = findViewById(R.id.toolbar_actionbar);
            if (this.toolbar != null) {
                setSupportActionBar(this.toolbar);
            }
        }
        return this.toolbar;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.transitfy_activity);
        getToolbar();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle("Transitfy");

        this.installButton = findViewById(R.id.btnInstall);
        installButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The store app is tried first, pinned by its package; if nothing can handle that
                // intent, the same listing opens as a web page instead.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + "com.example.android.transitfy"));
                    intent.setPackage("com.android.vending");
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                            "https://play.google.com/store/apps/details?id=" + "com.example.android.transitfy")));
                }
            }
        });

        this.startView = findViewById(R.id.tv_start_view);
        int sdkVersion = Build.VERSION.SDK_INT;
        final String startText = getString(R.string.summary_start_transitfy);
        // The flags overload of fromHtml exists only from API 24 (N), so older devices use the
        // single-argument form.
        this.startView.setText((sdkVersion >= Build.VERSION_CODES.N) ? Html.fromHtml(startText, Html.FROM_HTML_MODE_COMPACT) : Html.fromHtml(startText));

        this.featuresView = findViewById(R.id.tv_features_view);
        this.featuresView.setText((sdkVersion >= Build.VERSION_CODES.N) ? Html.fromHtml(getString(R.string.summary_features_transitfy), Html.FROM_HTML_MODE_COMPACT) : Html.fromHtml(getString(R.string.summary_features_transitfy)));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up in the toolbar acts as back and returns to whatever screen opened this one.
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
