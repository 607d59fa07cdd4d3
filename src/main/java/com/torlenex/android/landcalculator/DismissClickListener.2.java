package com.torlenex.android.landcalculator;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

class DismissClickListener implements View.OnClickListener {
    final SaveSurveyListener saveListener;
    final AlertDialog dialog;

    DismissClickListener(SaveSurveyListener saveListener, AlertDialog dialog) {
        this.saveListener = saveListener;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        // Dismiss the dialog without closing the polygon
        dialog.dismiss();
    }

}
