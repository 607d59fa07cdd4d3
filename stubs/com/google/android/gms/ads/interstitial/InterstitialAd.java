// Stand-in for Google Mobile Ads' InterstitialAd: a full-screen ad. There is no ad server here, so
// load() always reports onAdFailedToLoad on the main looper and no instance ever comes from it;
// show(Activity) is the SDK's abstract member.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAd {

	public abstract void show(Activity activity);

	public static void load(Context context, String adUnitId, AdRequest request,
			final InterstitialAdLoadCallback callback) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm == null ? null : cm.getActiveNetworkInfo();
		final boolean online = network != null && network.isConnected();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onAdFailedToLoad(online ? new LoadAdError(3, "No fill: no ad server here.", "com.google.android.gms.ads")
						: new LoadAdError(2, "Network error.", "com.google.android.gms.ads"));
			}
		});
	}
}
