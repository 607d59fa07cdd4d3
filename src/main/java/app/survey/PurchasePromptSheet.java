/*
 * Presents a bottom sheet whose purchase button closes the sheet and opens the PurchaseApp
 * activity; newInstance takes no arguments.
 */
package app.survey;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torlenex.android.landcalculator.PurchaseApp;
import com.torlenex.android.landcalculator.R;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class PurchasePromptSheet extends BottomSheetDialogFragment {

	public static String TAG = "PurchasePromptBottomDialogSheet";

	public static PurchasePromptSheet newInstance() {
		return new PurchasePromptSheet();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflates the sheet layout without attaching it, as onCreateView requires, because the
		// fragment manager adds the view to the container itself.
		return inflater.inflate(2131493028, container, false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		View purchase = view.findViewById(R.id.purchaseButton);

		purchase.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Activity activity = getActivity();
				// A click can arrive after the sheet is detached or its host is destroyed; in that
				// case starting the activity is skipped.
				if (activity == null || activity.isDestroyed()) {
					return;
				}
				// Dismissing before startActivity closes the sheet, so it is not still showing
				// when the user comes back.
				dismiss();
				Intent i = new Intent(activity, PurchaseApp.class);
				activity.startActivity(i);
			}
		});
	}
}
