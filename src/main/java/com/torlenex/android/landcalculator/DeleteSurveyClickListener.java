package com.torlenex.android.landcalculator;

import android.content.DialogInterface;

class DeleteSurveyClickListener implements DialogInterface.OnClickListener {

    final DeleteSurveyOnClickListener csl;
    final String surveyName;

    DeleteSurveyClickListener(DeleteSurveyOnClickListener csl, String surveyName) {
        this.csl = csl;
        this.surveyName = surveyName;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (!csl.surveyList.resumed) return;

        String tableName = csl.fragment.surveyWrapper.tableName;

        if (csl.fragment.database != null) {

            csl.fragment.database.execSQL("DELETE FROM SurveyTable WHERE SurveyName = ?", new Object[]{surveyName});
            csl.fragment.database.execSQL("DROP TABLE IF EXISTS " + tableName);
        }
        dialog.dismiss();
        csl.surveyList.loadSurveys();
        csl.fragment.dismiss();


    }
}
