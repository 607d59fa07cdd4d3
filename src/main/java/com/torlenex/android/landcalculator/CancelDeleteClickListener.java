package com.torlenex.android.landcalculator;

import android.content.DialogInterface;

class CancelDeleteClickListener implements DialogInterface.OnClickListener {

    final DeleteSurveyOnClickListener csl;

    CancelDeleteClickListener(DeleteSurveyOnClickListener csl) {
        this.csl = csl;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        csl.fragment.dismiss();
    }
}
