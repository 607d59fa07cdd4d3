package com.torlenex.android.landcalculator;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.maps.model.LatLng;

/**
 * Closing button of the loop dialog.
 */
class CloseLoopClickListener implements View.OnClickListener {
    final AlertDialog dialog;
    final SaveSurveyClickListener listener;
    public CloseLoopClickListener(SaveSurveyClickListener listener, AlertDialog dialog) {
        this.listener = listener;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // Close the polygon by appending a copy of the first point; dismissing the dialog saves the survey

        LatLng origin = listener.points.get(0);
        // This appends to the list the dismiss listener saves, so the copy is stored as a point
        // and calculateArea sees a closed ring.
        listener.points.add(new LatLng(origin.latitude, origin.longitude));
        dialog.dismiss();
    }

}
