/*
 * Writes a survey when the close-polygon dialog built by SaveSurveyListener is dismissed, using
 * the name and table fixed there and that listener's shared points list.
 */
package com.torlenex.android.landcalculator;

import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.Toast;

import java.util.Date;

class SurveySavedDismissListener implements DialogInterface.OnDismissListener {
    // Saves the survey once the close-polygon dialog is gone.
    final SaveSurveyListener saveListener;
    final String surveyName, tableName;

    SurveySavedDismissListener(SaveSurveyListener saveListener, String surveyName, String tableName) {
        this.saveListener = saveListener;
        this.surveyName = surveyName;
        this.tableName = tableName;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Time the survey is saved.
        long surveyDate = new Date().getTime();

        // The perimeter is recomputed from the points as they are now. This includes the copy of
        // the first point added when the user chose to close the polygon.
        saveListener.activity.perimeterMeters = saveListener.activity.calculatePerimeter(saveListener.points);
        if (!saveListener.activity.polygonOpen) { // Since an open polygon cannot calculate area.
            saveListener.activity.areaSquareMeters = saveListener.activity.calculateArea(saveListener.points);
        } else {
            saveListener.activity.areaSquareMeters = 0.0;
        }

        saveListener.activity.updatePerimeterLabel();

        // Uses the same row layout as the direct save in SaveSurveyListener, except that the zoom
        // column is the constant 14 written into the statement.
        saveListener.activity.database.execSQL("INSERT INTO SurveyTable Values(null,?,?,?,?,?,14)",
                new Object[]{surveyName, surveyDate, tableName,
                        saveListener.activity.perimeterMeters, saveListener.activity.areaSquareMeters});
        for (int i = 0; i < saveListener.points.size(); i++) {
            saveListener.activity.database.execSQL("INSERT INTO " + tableName + " Values(?,?,?)",
                    new Object[]{surveyName, saveListener.points.get(i).latitude,
                            saveListener.points.get(i).longitude});
        }

        Toast toast = Toast.makeText(saveListener.activity, surveyName + " is saved!",
                Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
