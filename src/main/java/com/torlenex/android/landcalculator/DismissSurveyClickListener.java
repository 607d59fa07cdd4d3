/*
 * Handles OK on the message shown when deletion is refused during recording; it dismisses that
 * dialog only while the SurveyList is resumed.
 */
package com.torlenex.android.landcalculator;

import android.content.DialogInterface;

class DismissSurveyClickListener implements DialogInterface.OnClickListener {
    final DeleteSurveyOnClickListener deleteListener;

    DismissSurveyClickListener(DeleteSurveyOnClickListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (!deleteListener.surveyList.resumed) return;
        dialog.dismiss();
    }


}
