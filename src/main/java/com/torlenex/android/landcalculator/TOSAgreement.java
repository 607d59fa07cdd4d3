/*
 * Asks the user to accept the terms of service: one button opens the terms for reading and the
 * other records acceptance and moves on to the main map. The "tos_accepted" flag written here is
 * what SplashScreenII checks on later launches to skip this screen.
 */
package com.torlenex.android.landcalculator;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

public class TOSAgreement extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tos_agreement);

        Button viewTerms = findViewById(R.id.btn_view_terms);
        viewTerms.setOnClickListener(view -> openTermsOfService(view));


        Button accept = findViewById(R.id.btn_accept);
        accept.setOnClickListener(view -> acceptTerms(view));
    }

    private void openTermsOfService(View view) {
        Intent intent = new Intent(this, TermsOfService.class);
        // This activity is not finished here, so backing out of the terms returns to the agreement
        // buttons.
        startActivity(intent);
    }

    private void acceptTerms(View view) {
        // Set a flag in SharedPreferences so we don't show this again
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // commit writes synchronously, so the flag is stored before the main map starts.
        prefs.edit().putBoolean("tos_accepted", true).commit();

        // Now start the main activity
        startActivity(new Intent(this, MainMapActivity.class));
        finish(); // Close the agreement activity
    }
}
