/*
 * Starts survey deletion from the survey dialog fragment. If the walking recording service is
 * running, it shows only a refusal message. Otherwise it shows a confirmation dialog whose OK and
 * Cancel handlers get this object, so they can reach the fragment and the SurveyList. Clicks that
 * arrive while the SurveyList is not resumed are ignored.
 */
package com.torlenex.android.landcalculator;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

class DeleteSurveyOnClickListener implements View.OnClickListener {

    final CalcDialogFragment fragment;
    final SurveyList surveyList;

    DeleteSurveyOnClickListener(CalcDialogFragment fragment, SurveyList surveyList) {
        this.fragment = fragment;
        this.surveyList = surveyList;
    }

    @Override
    public void onClick(View v) {
        if (!surveyList.resumed) return;
        boolean recordingRunning = WalkingSurvey.isServiceRunning(WalkingSurveyRecordingService.class, surveyList);
        if (recordingRunning) {
            AlertDialog.Builder builder = new AlertDialog.Builder(surveyList, R.style.DialogTheme);
            builder.setMessage(R.string.survey_delete_fail_msg);
            builder.setPositiveButton(R.string.ok, new DismissSurveyClickListener(this));
            builder.show();
        } else {
            // The name is read now and handed to the OK handler, so it names the survey that was
            // shown when the dialog opened.
            String surveyName = fragment.surveyWrapper.surveyName;
            AlertDialog.Builder builder = new AlertDialog.Builder(surveyList, R.style.DialogTheme);
            builder.setIcon(surveyList.getResources().getDrawable(R.drawable.warning));
            builder.setTitle("Confirm Survey Deletion");
            builder.setMessage("Do you want to delete " + surveyName + "?");
            // Not cancelable, so the dialog closes only through OK or Cancel.
            builder.setCancelable(false);
            builder.setPositiveButton("OK", new DeleteSurveyClickListener(this, surveyName));
            builder.setNegativeButton("Cancel", new CancelDeleteClickListener(this));
            builder.create().show();
            // The fragment is dismissed right after the confirmation appears; the OK and Cancel
            // handlers still reach it through the fragment field.
            fragment.dismiss();
        }
    }
}
