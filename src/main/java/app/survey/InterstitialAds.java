/*
 * Shows an interstitial ad at most once every three minutes, only from the main map activity and
 * only while the application has not paused ads.
 */
package app.survey;

import android.app.Activity;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.google.android.gms.ads.interstitial.InterstitialAd;

import com.torlenex.android.landcalculator.LandCalculator;
import com.torlenex.android.landcalculator.MainMapActivity;

import java.util.Date;

public abstract class InterstitialAds {

	
	public static boolean showInterstitialIfDue(Activity activity, InterstitialAd interstitial) {
		if (interstitial == null) {
			return false;
		}
		if (activity != null && activity instanceof MainMapActivity) {
			LandCalculator app = (LandCalculator) activity.getApplication();
			if (app.adsPaused) {
				return false;
			}
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
			long lastInterstitialTime = prefs.getLong("last_interstitial", 0);
			long now = new Date().getTime();
			// 180000 ms is three minutes. With no stored time (0), the first call shows the ad,
			// and abs lets a clock set back more than three minutes show it too.
			if (Math.abs(now - lastInterstitialTime) > 180000) {
				interstitial.show(activity);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putLong("last_interstitial", now);
				// commit writes synchronously, so the next call already reads the new time.
				editor.commit();
				return true;
			}
		}
		return false;
	}
}
