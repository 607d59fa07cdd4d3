/*
 * Dismisses a dialog, either from a view click on the dialog stored by the first constructor, or
 * from a dialog button, where it closes the dialog passed to the callback. SaveSurveyClickListener
 * uses the second constructor as the OK listener of its duplicate-name message.
 */
package com.torlenex.android.landcalculator;

import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

class DismissClickListener implements View.OnClickListener, DialogInterface.OnClickListener {
    final SaveSurveyListener saveListener;
    final AlertDialog dialog;
    final SaveSurveyClickListener listener;

    DismissClickListener(SaveSurveyListener saveListener, AlertDialog dialog) {
        this.saveListener = saveListener;
        this.dialog = dialog;
        this.listener = null;
    }

    DismissClickListener(SaveSurveyClickListener listener) {
        this.listener = listener;
        this.saveListener = null;
        this.dialog = null;
    }

    @Override
    public void onClick(View view) {
        // Dismiss the dialog without closing the polygon
        dialog.dismiss();
    }

    /**
     * Closes the dialog that the button belongs to, so the stored fields play no part here.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
