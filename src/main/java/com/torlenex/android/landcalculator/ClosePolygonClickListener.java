package com.torlenex.android.landcalculator;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.maps.model.LatLng;

class ClosePolygonClickListener implements View.OnClickListener {
    final SaveSurveyListener saveListener;
    final AlertDialog dialog;

    ClosePolygonClickListener(SaveSurveyListener saveListener, AlertDialog dialog) {
        this.saveListener = saveListener;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        // Close the polygon before the survey is saved.
        LatLng point = saveListener.points.get(0); // Use the first point and add it to the end of the list.
        saveListener.points.add(new LatLng(point.latitude, point.longitude));
        saveListener.activity.closePolygonAndPrintPerimAndArea(null);
        dialog.dismiss();
    }
}
