// Stand-in for Google Mobile Ads' AdRequest: a request with the keywords its Builder was given.
package com.google.android.gms.ads;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public final class AdRequest {

	final Set<String> keywords;

	private AdRequest(Builder builder) {
		keywords = Collections.unmodifiableSet(new LinkedHashSet<>(builder.keywords));
	}

	public static final class Builder {
		private final Set<String> keywords = new LinkedHashSet<>();

		public Builder addKeyword(String keyword) {
			keywords.add(keyword);
			return this;
		}

		public AdRequest build() {
			return new AdRequest(this);
		}
	}
}
