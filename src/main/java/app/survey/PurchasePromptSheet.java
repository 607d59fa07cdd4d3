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
		PurchasePromptSheet dialog = new PurchasePromptSheet();
		return dialog;
	}

	@Override
	public void O0() {
		super.O0();
	}

	@Override
	public View x0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup view = (ViewGroup) inflater.inflate(2131493028, container, false);
		return view;
	}

	@Override
	public void t0(Bundle savedInstanceState) {
		super.t0(savedInstanceState);
	}

	@Override
	public void S0(View view, Bundle savedInstanceState) {
		View purchase = view.findViewById(R.id.purchaseButton);

		purchase.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Activity activity = o();
				if (activity == null || activity.isDestroyed()) {
					return;
				}
				P1();
				Intent i = new Intent(activity, PurchaseApp.class);
				activity.startActivity(i);
			}
		});
	}
}
