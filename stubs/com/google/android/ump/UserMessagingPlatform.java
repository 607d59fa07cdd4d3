// Stand-in for Google's UMP UserMessagingPlatform: there is no consent server here. The consent
// information keeps its privacy-options requirement status in SharedPreferences ("ump_consent",
// key "privacy_options_requirement_status"; NOT_REQUIRED until something stores another), and the
// privacy options form shows nothing and tells its listener, on the main looper, that it closed
// without an error.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

public final class UserMessagingPlatform {

	private UserMessagingPlatform() {
	}

	public static ConsentInformation getConsentInformation(Context context) {
		final SharedPreferences prefs = context.getApplicationContext()
				.getSharedPreferences("ump_consent", Context.MODE_PRIVATE);
		return new ConsentInformation() {
			@Override
			public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() {
				return PrivacyOptionsRequirementStatus.valueOf(prefs.getString(
						"privacy_options_requirement_status", PrivacyOptionsRequirementStatus.NOT_REQUIRED.name()));
			}
		};
	}

	public static void showPrivacyOptionsForm(Activity activity,
			final ConsentForm.OnConsentFormDismissedListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onConsentFormDismissed(null);
			}
		});
	}
}
