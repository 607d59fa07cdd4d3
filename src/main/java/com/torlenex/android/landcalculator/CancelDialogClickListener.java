/*
 * Click handler for the neutral OK button on SaveSurveyListener's duplicate-name alert; it only
 * dismisses that alert.
 */
package com.torlenex.android.landcalculator;

import android.content.DialogInterface;

class CancelDialogClickListener implements DialogInterface.OnClickListener {
    final SaveSurveyListener saveListener;

    CancelDialogClickListener(SaveSurveyListener saveListener) {
        this.saveListener = saveListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
