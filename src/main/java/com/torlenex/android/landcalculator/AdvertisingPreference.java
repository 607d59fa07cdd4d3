package com.torlenex.android.landcalculator;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.Preference;

public class AdvertisingPreference extends Preference {

    public AdvertisingPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void T() {

        Context context = getContext();
        if (context != null && context instanceof Activity) {
            c5.f_2.c((Activity) getContext(), new c5.b_2.a_2() {
                @Override
                public void a(c5.e_2 initializationStatus) {

                }
            });
        }
    }
}
