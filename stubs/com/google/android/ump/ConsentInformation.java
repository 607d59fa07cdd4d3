// Stand-in for Google's UMP ConsentInformation: whether the app must offer privacy options
// (UserMessagingPlatform's stand-in answers from SharedPreferences; no consent server here).
package com.google.android.ump;

public interface ConsentInformation {

	PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus();

	enum PrivacyOptionsRequirementStatus {
		UNKNOWN, NOT_REQUIRED, REQUIRED
	}
}
