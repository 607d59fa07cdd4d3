// Stand-in for the legacy Google ads consent library's ConsentStatus.
package com.google.ads.consent;

public enum ConsentStatus {
	UNKNOWN, NON_PERSONALIZED, PERSONALIZED
}
