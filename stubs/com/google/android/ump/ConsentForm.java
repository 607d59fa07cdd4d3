// Stand-in for Google's UMP ConsentForm: only its dismissal listener, which the privacy options form calls.
package com.google.android.ump;

public interface ConsentForm {

	interface OnConsentFormDismissedListener {
		void onConsentFormDismissed(FormError formError);
	}
}
