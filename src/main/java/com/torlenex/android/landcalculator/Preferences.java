/*
 * Settings screen that loads its items from an XML resource and turns a tap on the
 * "reset_ad_prefs" entry into a Google ad consent form, removing that entry when the consent SDK
 * reports the request location as outside the EEA. showPrivacyPolicy builds and loads the form,
 * and its listener shows it once loading finishes. When the form closes, the listener either opens
 * the purchase screen for the ad-free choice or records the chosen ad status in both the default
 * SharedPreferences and the consent SDK. The consentForm field is shared between showPrivacyPolicy
 * and those listener callbacks.
 */
package com.torlenex.android.landcalculator;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.WindowManager;

import java.net.MalformedURLException;
import java.net.URL;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

public class Preferences extends PreferenceActivity {

	private ConsentForm consentForm;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	super.onCreate(savedInstanceState);
    	// Result code 3 with an empty intent is set up front, so a caller that started this screen
    	// for a result receives code 3 however the screen is closed.
    	setResult(3, new Intent());
    	setContentView(R.layout.preferences_screen);
        addPreferencesFromResource(R.xml.prefs);
        // The key has to match the one declared in the prefs XML resource for the lookup to find
        // the entry.
        final ListPreference resetPreference = (ListPreference) findPreference("reset_ad_prefs");

		// Remove "reset_ad_prefs" option in preferences if consent form is NOT required.
		if (!ConsentInformation.getInstance(getApplicationContext()).isRequestLocationInEeaOrUnknown()){
			// A false answer means the location is known to be outside the EEA, where no consent
			// form is needed.
			getPreferenceScreen().removePreference(resetPreference);
		}

        if (resetPreference != null) {
        	resetPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                	// The list dialog is closed at once so the consent form appears in its place;
                	// returning true marks the click as handled.
                	resetPreference.getDialog().dismiss();
                	showPrivacyPolicy();
                	return true;
                }
            });
        }
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK){
			finish();
			// Called right after finish so the closing uses a fade instead of the default
			// transition.
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			return true;
		}
		else {
			return super.onKeyDown(keyCode, event);
		}
	}

	// Builds the ad consent form with the privacy policy link and loads it.
	public void showPrivacyPolicy() {
		// If the URL cannot be built, the builder receives null.
		URL privacyUrl = null;
		try {
			privacyUrl = new URL(
			        "http://www.publisher.example/land_calculator_privacy_policy.html");
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

		ConsentFormListener listener = new ConsentFormListener() {
			@Override
			public void onConsentFormLoaded() {
				// Show the form once it has loaded.
				consentForm.show();
			}

			@Override
			public void onConsentFormError(String errorDescription) {}

			@Override
			public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
				if (userPrefersAdFree) {
					// Launch the purchase page for this app.
					Intent i = new Intent(Preferences.this, PurchaseApp.class);
					startActivity(i);
				} else {
					SharedPreferences preferences =
							PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					// Any other status, such as UNKNOWN, leaves both stores unchanged.
					if (consentStatus == ConsentStatus.NON_PERSONALIZED){
						// Save status in SharedPrefs.
						preferences.edit().putBoolean("personalized_ads", false).commit();
						// Save status in the consent info.
						ConsentInformation.getInstance(Preferences.this).setConsentStatus(ConsentStatus.NON_PERSONALIZED);
					}
					else if (consentStatus == ConsentStatus.PERSONALIZED){

						// Save status in SharedPrefs.
						preferences.edit().putBoolean("personalized_ads", true).commit();
						// Save status in the consent info.
						ConsentInformation.getInstance(Preferences.this).setConsentStatus(ConsentStatus.PERSONALIZED);
					}
					consentForm = null;
				}
			}

			@Override
			public void onConsentFormOpened() {
			}
		};
		ConsentForm.Builder builder = new ConsentForm.Builder(
		        this, privacyUrl);
		builder.withListener(listener);
		// All three choices are offered: personalized ads, non-personalized ads, and paying for
		// the ad-free version.
		builder.withPersonalizedAdsOption();
		builder.withNonPersonalizedAdsOption();
		builder.withAdFreeOption();
		consentForm = builder.build();
		consentForm.load();
	}
}
