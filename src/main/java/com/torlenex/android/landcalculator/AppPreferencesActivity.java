package com.torlenex.android.landcalculator;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.survey.AdPreferenceFragment;

/** The settings screen: shows the preferences of AdPreferenceFragment. */
public class AppPreferencesActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new AdPreferenceFragment())
                    .commit();
        }
    }
}
