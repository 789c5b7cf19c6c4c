/*
 * Shows an about screen whose floating button, tied to the scroll view, opens a chooser to compose
 * an email to the contact address from resources with a preset subject. getToolbar finds the
 * toolbar once, installs it as the support action bar and caches it, so onCreate calls it before
 * any getSupportActionBar call. The up arrow is routed to onBackPressed.
 */
package com.alnoria.android.busalicante.ui.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.melnykov.fab.FloatingActionButton;
import com.melnykov.fab.ObservableScrollView;
import com.alnoria.android.busalicante.R;

public class AboutActivity extends BaseActivity{


    private Toolbar toolbar;

    /**
     * The lookup and setSupportActionBar run only until a call finds the view; after that the
     * cached toolbar is returned.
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
        setContentView(R.layout.about_activity);

        getToolbar();
        // Runs after getToolbar so that the action bar being titled is the toolbar installed
        // there.
        getSupportActionBar().setTitle(R.string.about_me);

        ObservableScrollView scrollView = findViewById(R.id.scroll_about_me);
        FloatingActionButton fab = findViewById(R.id.fab);
        fab.attachToScrollView(scrollView);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                // The message/rfc822 type makes the chooser offer apps that handle email messages.
                emailIntent.setType("message/rfc822");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{
                        AboutActivity.this.getString(R.string.email_contact)
                });
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, AboutActivity.this.getString(R.string.email_subject));
                try {
                    // When no app can take the intent, the ActivityNotFoundException is caught and
                    // the tap does nothing.
                    startActivity(Intent.createChooser(emailIntent, AboutActivity.this.getString(R.string.email_chooser)));
                } catch (ActivityNotFoundException ex) {
                }
            }
        });

        // The font is loaded once here and applied to the six header and value text views below.
        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Medium.ttf");

        TextView headerDeveloper = findViewById(R.id.header_developer);
        TextView developer = findViewById(R.id.developer);
        TextView headerVersion = findViewById(R.id.header_version);
        TextView version = findViewById(R.id.version);
        TextView headerNotice = findViewById(R.id.header_notice);
        TextView noticeButton = findViewById(R.id.notice);

        headerDeveloper.setTypeface(font);
        developer.setTypeface(font);
        headerVersion.setTypeface(font);
        version.setTypeface(font);
        headerNotice.setTypeface(font);
        noticeButton.setTypeface(font);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setElevation(0);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        switch (item.getItemId()){
            case android.R.id.home:
                // The up arrow behaves like Back and returns to whichever screen started this one.
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
