/*
 * A settings entry that, when tapped, opens the Google User Messaging Platform privacy options
 * form so the user can review their ad consent choices.
 */
package com.torlenex.android.landcalculator;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.Preference;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

public class AdvertisingPreference extends Preference {

    public AdvertisingPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onClick() {

        Context context = getContext();
        // The form needs an Activity, so a tap from any other kind of context does nothing, and
        // the dismissal callback ignores any FormError.
        if (context != null && context instanceof Activity) {
            UserMessagingPlatform.showPrivacyOptionsForm((Activity) getContext(), new ConsentForm.OnConsentFormDismissedListener() {
                @Override
                public void onConsentFormDismissed(FormError formError) {

                }
            });
        }
    }
}
