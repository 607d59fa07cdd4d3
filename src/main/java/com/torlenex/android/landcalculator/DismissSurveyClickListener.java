package com.torlenex.android.landcalculator;

import android.content.DialogInterface;

class DismissSurveyClickListener implements DialogInterface.OnClickListener {
    final DeleteSurveyOnClickListener dso;

    DismissSurveyClickListener(DeleteSurveyOnClickListener dso) {
        this.dso = dso;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (!dso.surveyList.resumed) return;
        dialog.dismiss();
    }


}
