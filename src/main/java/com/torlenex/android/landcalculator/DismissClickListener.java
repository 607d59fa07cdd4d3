package com.torlenex.android.landcalculator;

import android.content.DialogInterface;

/**
 * Closes the "name exists" message only. The name dialog stays open for a new name.
 */
class DismissClickListener implements DialogInterface.OnClickListener {
    final SaveSurveyClickListener listener;

    DismissClickListener(SaveSurveyClickListener listener) {
        this.listener = listener;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
