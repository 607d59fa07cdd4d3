/*
 * Performs the confirmed deletion: it removes the survey's row from SurveyTable by name, drops the
 * survey's point table, reloads the survey list and closes the fragment. Clicks while the
 * SurveyList is not resumed do nothing.
 */
package com.torlenex.android.landcalculator;

import android.content.DialogInterface;

class DeleteSurveyClickListener implements DialogInterface.OnClickListener {

    final DeleteSurveyOnClickListener deleteListener;
    final String surveyName;

    DeleteSurveyClickListener(DeleteSurveyOnClickListener deleteListener, String surveyName) {
        this.deleteListener = deleteListener;
        this.surveyName = surveyName;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (!deleteListener.surveyList.resumed) return;

        String tableName = deleteListener.fragment.surveyWrapper.tableName;

        if (deleteListener.fragment.database != null) {

            // The summary row is removed first, with the name bound to the placeholder, and then
            // the point table is dropped. Without a database both steps are skipped, but the
            // dialog still closes and the list still reloads.
            deleteListener.fragment.database.execSQL("DELETE FROM SurveyTable WHERE SurveyName = ?", new Object[]{surveyName});
            deleteListener.fragment.database.execSQL("DROP TABLE IF EXISTS " + tableName);
        }
        dialog.dismiss();
        deleteListener.surveyList.loadSurveys();
        deleteListener.fragment.dismiss();


    }
}
