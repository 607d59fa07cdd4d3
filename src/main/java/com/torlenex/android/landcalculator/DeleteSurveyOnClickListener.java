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
        boolean bool = WalkingSurvey.isServiceRunning(WalkingSurveyRecordingService.class, surveyList);
        if (bool) {
            AlertDialog.Builder builder = new AlertDialog.Builder(surveyList, R.style.DialogTheme);
            builder.g(R.string.survey_delete_fail_msg);
            builder.n(R.string.ok, new DismissSurveyClickListener(this));
            builder.u();
        } else {
            String surveyName = fragment.surveyWrapper.surveyName;
            AlertDialog.Builder builder = new AlertDialog.Builder(surveyList, R.style.DialogTheme);
            builder.f(surveyList.getResources().getDrawable(R.drawable.warning));
            builder.s("Confirm Survey Deletion");
            builder.h("Do you want to delete " + surveyName + "?");
            builder.d(false);
            builder.o("OK", new DeleteSurveyClickListener(this, surveyName));
            builder.k("Cancel", new CancelDeleteClickListener(this));
            AlertDialog dialog = builder.a();
            dialog.show();
            fragment.P1();
        }
    }
}
