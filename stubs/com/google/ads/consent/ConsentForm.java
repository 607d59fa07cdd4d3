// Stand-in for the legacy Google ads consent library's ConsentForm: no consent server here. load()
// reports onConsentFormLoaded on the main looper; show() opens a plain dialog listing the options the
// Builder enabled and reports onConsentFormOpened; the user's pick (nothing is picked for them) is
// reported through onConsentFormClosed.
package com.google.ads.consent;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the library, which loads its form as a web page from the network and reports an error
 * when it can't, this stub needs no connection: load() always succeeds and show() opens a plain
 * list dialog.
 */
public class ConsentForm {

	private final Context context;
	private final URL privacyPolicyUrl;
	private final ConsentFormListener listener;
	private final List<String> labels = new ArrayList<>();
	private final List<ConsentStatus> choices = new ArrayList<>();
	private boolean loaded;

	private ConsentForm(Builder builder) {
		context = builder.context;
		privacyPolicyUrl = builder.privacyPolicyUrl;
		listener = builder.listener != null ? builder.listener : new ConsentFormListener() {};
		if (builder.personalized) {
			labels.add("Personalized ads");
			choices.add(ConsentStatus.PERSONALIZED);
		}
		if (builder.nonPersonalized) {
			labels.add("Non-personalized ads");
			choices.add(ConsentStatus.NON_PERSONALIZED);
		}
		if (builder.adFree) {
			labels.add("Ad-free version");
			choices.add(null);
		}
	}

	public void load() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				loaded = true;
				listener.onConsentFormLoaded();
			}
		});
	}

	public void show() {
		if (!loaded) {
			listener.onConsentFormError("Consent form is not ready to be displayed.");
			return;
		}
		new AlertDialog.Builder(context)
				.setTitle("Privacy policy: " + privacyPolicyUrl)
				.setCancelable(false)
				.setItems(labels.toArray(new String[0]), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ConsentStatus status = choices.get(which);
						listener.onConsentFormClosed(status == null ? ConsentStatus.UNKNOWN : status, status == null);
					}
				})
				.show();
		listener.onConsentFormOpened();
	}

	public static class Builder {
		private final Context context;
		private final URL privacyPolicyUrl;
		private ConsentFormListener listener;
		private boolean personalized;
		private boolean nonPersonalized;
		private boolean adFree;

		public Builder(Context context, URL privacyPolicyUrl) {
			this.context = context;
			this.privacyPolicyUrl = privacyPolicyUrl;
		}

		public Builder withListener(ConsentFormListener listener) {
			this.listener = listener;
			return this;
		}

		public Builder withPersonalizedAdsOption() {
			personalized = true;
			return this;
		}

		public Builder withNonPersonalizedAdsOption() {
			nonPersonalized = true;
			return this;
		}

		public Builder withAdFreeOption() {
			adFree = true;
			return this;
		}

		public ConsentForm build() {
			return new ConsentForm(this);
		}
	}
}
