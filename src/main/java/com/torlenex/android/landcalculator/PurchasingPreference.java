/*
 * Settings entry that opens the PurchaseApp purchase screen when tapped, as long as it is hosted
 * by an Activity.
 */
package com.torlenex.android.landcalculator;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;

import androidx.preference.Preference;

public class PurchasingPreference extends Preference {

    public PurchasingPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onClick() {
        Context context = getContext();
        // Other contexts are skipped, because starting an activity from a non-activity context
        // would need FLAG_ACTIVITY_NEW_TASK.
        if (context != null && context instanceof Activity) {
            Activity activity = (Activity) getContext();
            Intent i = new Intent(activity, PurchaseApp.class);
            activity.startActivity(i);
        }
    }
}
