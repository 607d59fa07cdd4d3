/*
 * Writes a survey once the close-loop dialog is dismissed by either of its buttons: a summary row
 * in SurveyTable, then one row per point in the table SaveSurveyClickListener already created, and
 * finally the survey-ready dialog. After CloseLoop the list ends with the first point, so the
 * perimeter includes the closing side and the area is computed; after Cancel the area is 0.
 */
package com.torlenex.android.landcalculator;

import android.content.DialogInterface;

import java.util.Date;

class InsertSurveyOnDismissListener implements DialogInterface.OnDismissListener {

    final SaveSurveyClickListener listener;

    public InsertSurveyOnDismissListener(SaveSurveyClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        long surveyDate = new Date().getTime();
        double perimeter = listener.activity.calculatePerimeter(listener.points);
        double area = listener.activity.calculateArea(listener.points);
        listener.db.execSQL("INSERT INTO SurveyTable Values(null,?,?,?,?,?,14)", new Object[]{listener.activity.surveyName, surveyDate, listener.activity.tableName, perimeter, area});

        if (listener.points != null && listener.points.size() > 0) {
            for(int index = 0;index<listener.points.size();index++) {
                listener.db.execSQL("INSERT INTO "+listener.activity.tableName+" Values(?,?,?)", new Object[]{listener.activity.surveyName, listener.points.get(index).latitude, listener.points.get(index).longitude});
            }
        }
        listener.activity.showSurveyReadyDialog();
    }
}
