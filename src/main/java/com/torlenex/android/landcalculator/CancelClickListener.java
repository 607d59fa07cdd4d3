/*
 * Handles the Cancel button of the close-loop dialog by only dismissing it, so the dialog's
 * dismiss listener still runs and the points stay open.
 */
package com.torlenex.android.landcalculator;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

class CancelClickListener implements View.OnClickListener {
    final AlertDialog dialog;
    final SaveSurveyClickListener listener;
    public CancelClickListener(SaveSurveyClickListener listener, AlertDialog dialog) {
        this.listener = listener;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
