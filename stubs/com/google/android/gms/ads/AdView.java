// Stand-in for Google Mobile Ads' AdView: a plain, empty banner-sized view. There is no ad server
// here, so loadAd keeps the request and tells the AdListener, on the main looper, that no ad loaded
// (a network error when the device has no connection, else no fill).
package com.google.android.gms.ads;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class AdView extends View {

	private AdSize adSize;
	private String adUnitId;
	private AdListener adListener;
	private AdRequest request;
	private boolean paused;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public AdView(Context context) {
		super(context);
	}

	public void setAdSize(AdSize adSize) {
		this.adSize = adSize;
		requestLayout();
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	public void loadAd(AdRequest request) {
		this.request = request;
		ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm == null ? null : cm.getActiveNetworkInfo();
		final boolean online = network != null && network.isConnected();
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (adListener != null) {
					adListener.onAdFailedToLoad(online ? new LoadAdError(3, "No fill: no ad server here.", "com.google.android.gms.ads")
							: new LoadAdError(2, "Network error.", "com.google.android.gms.ads"));
				}
			}
		});
	}

	public void pause() {
		paused = true;
	}

	public void resume() {
		paused = false;
	}

	public void destroy() {
		mainHandler.removeCallbacksAndMessages(null);
		adListener = null;
		request = null;
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		float density = getResources().getDisplayMetrics().density;
		int width = 0;
		int height = 0;
		if (adSize != null) {
			width = adSize.width < 0 ? MeasureSpec.getSize(widthSpec) : Math.round(adSize.width * density);
			height = Math.round((adSize.height < 0 ? 50 : adSize.height) * density);
		}
		setMeasuredDimension(resolveSize(width, widthSpec), resolveSize(height, heightSpec));
	}
}
