// Stand-in for Google's UMP FormError: the error a consent form closes with (never made here:
// with no consent server the stand-in's forms close without an error).
package com.google.android.ump;

public final class FormError {

	private FormError() {
	}
}
