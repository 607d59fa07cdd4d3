/*
 * Handles Cancel on the deletion confirmation: it closes the confirmation dialog and dismisses the
 * survey fragment reached through the shared DeleteSurveyOnClickListener, deleting nothing.
 */
package com.torlenex.android.landcalculator;

import android.content.DialogInterface;

class CancelDeleteClickListener implements DialogInterface.OnClickListener {

    final DeleteSurveyOnClickListener deleteListener;

    CancelDeleteClickListener(DeleteSurveyOnClickListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        deleteListener.fragment.dismiss();
    }
}
