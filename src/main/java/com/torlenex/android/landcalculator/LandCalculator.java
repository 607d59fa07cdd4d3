package com.torlenex.android.landcalculator;

import android.app.Application;

/**
 * The application: holds the state the screens share, such as whether interstitial ads are held back.
 */
public class LandCalculator extends Application {

    public boolean adsPaused = false;
}
