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
    protected void T() {
        Context context = l();
        if (context != null && context instanceof Activity) {
            Activity activity = (Activity) l();
            Intent i = new Intent(activity, PurchaseApp.class);
            activity.startActivity(i);
        }
    }
}
