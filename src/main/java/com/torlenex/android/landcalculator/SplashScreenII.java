/*
 * Routes each launch: shows the AndroidX splash screen, reads the "tos_accepted" flag from default
 * shared preferences, and opens the main map if it is set or the terms agreement screen if not,
 * then finishes itself.
 */
package com.torlenex.android.landcalculator;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

public class SplashScreenII extends AppCompatActivity {
	
	private Handler handler = new Handler();
	
	
	/**Opens the main map if the terms of service were accepted,
	 * otherwise the terms agreement screen.*/
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// AndroidX requires installSplashScreen before super.onCreate.
		androidx.core.splashscreen.SplashScreen.installSplashScreen(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash_screen_ii);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The flag defaults to false, so a first launch goes to the agreement screen.
        boolean terms_accepted = prefs.getBoolean("tos_accepted", false);

        if (terms_accepted) {
            startActivity(new Intent(this, MainMapActivity.class));
        } else {
            startActivity(new Intent(this, TOSAgreement.class));
        }
        // Finishing removes the splash from the back stack so back does not return to it.
        finish();
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
			return super.onKeyDown(keyCode, event);
	    }

	@Override
	public void onResume() {
		super.onResume();
	}
	 
}
