// Stand-in for the legacy Google ads consent library's ConsentInformation: no consent server here.
// It keeps the consent status and whether the user is in the EEA (or unknown) in SharedPreferences
// ("mobileads_consent"); with nothing stored the user counts as outside the EEA (false).
package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;

public class ConsentInformation {

	private final SharedPreferences prefs;

	private ConsentInformation(Context context) {
		prefs = context.getApplicationContext().getSharedPreferences("mobileads_consent", Context.MODE_PRIVATE);
	}

	public static ConsentInformation getInstance(Context context) {
		return new ConsentInformation(context);
	}

	public boolean isRequestLocationInEeaOrUnknown() {
		return prefs.getBoolean("is_request_in_eea_or_unknown", false);
	}

	public void setConsentStatus(ConsentStatus consentStatus) {
		prefs.edit().putString("consent_status", consentStatus.name()).apply();
	}
}
