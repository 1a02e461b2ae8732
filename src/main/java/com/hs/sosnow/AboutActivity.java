/*
 * Inflates the about layout and makes its toolbar the support action bar, with navigation clicks
 * ending the activity.
 */
package com.hs.sosnow;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * Shows the app's name; the toolbar's back arrow closes it.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        Toolbar toolbar = findViewById(R.id.toolbarAbout);
        setSupportActionBar(toolbar);
        // finish() ends only this activity, returning to whatever screen started it.
        toolbar.setNavigationOnClickListener(v -> finish());
    }
}
