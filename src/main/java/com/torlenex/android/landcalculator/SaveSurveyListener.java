/*
 * Saves the survey being drawn under the name typed in the save dialog. onClick strips quotes and
 * commas from the name, refuses a name that already exists, derives a SQLite table name from it
 * and creates that table for the points. When there are more than two points and the polygon is
 * still open, it shows a close-or-add dialog and leaves the writing to SurveySavedDismissListener
 * for when that dialog closes. Otherwise it writes the SurveyTable row and one row per point at
 * once. The points list is shared with the dialog listeners, so a point appended there is saved
 * too.
 */
package com.torlenex.android.landcalculator;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteException;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Date;

class SaveSurveyListener implements View.OnClickListener {
    final AlertDialog dialog;
    final MainMapActivity activity;
    /**
     * Shared with the listeners created below; ClosePolygonClickListener appends to it.
     */
    final ArrayList<LatLng> points;
    final ViewGroup container;

    SaveSurveyListener(MainMapActivity activity, ViewGroup container, AlertDialog dialog, ArrayList<LatLng> points) {
        this.activity = activity;
        this.container = container;
        this.dialog = dialog; // This reference is required in the method below.

        this.points = points;
    }

    /**
     * Used by the SQL error dialog's OK button. It clears the name only while the save dialog is
     * still open, so the user can type a different one, and always dismisses the error dialog.
     */
    private static void clearTextAndDismiss(AlertDialog dialog, TextView text, DialogInterface d, int id) {
        // Clears the name field while the save dialog is still showing, then dismisses.
        if (dialog != null && dialog.isShowing() && text != null) {
            try {
                text.setText("");
            } catch (Exception ex) {
                // ignore
            }
        }
        d.dismiss();
    }


    @Override
    public void onClick(View view) {
        TextView nameCtrl = container.findViewById(R.id.surveyName);
        // Example: Lot (3) becomes Lot _3_. Quotes and commas are dropped and parentheses become
        // underscores.
        String surveyName = nameCtrl.getText().toString().replace("'", "")
                .replace("\"", "")
                .replace(",", "")
                .replace('(', '_')
                .replace(')', '_');

        //  First make sure the new name is not a duplicate.
        if (activity.surveyNameExists(surveyName)) {
            // The duplicate alert returns without closing the save dialog, so the user can edit
            // the name.
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogStyle);
            builder.setTitle("Land Calculator");
            builder.setMessage(surveyName + " exists.  Select another name.");
            builder.setCancelable(false);
            builder.setNeutralButton("OK", new CancelDialogClickListener(SaveSurveyListener.this));
            builder.create().show();
            return;
        }

        // An empty name does nothing and leaves the save dialog open.
        if (surveyName.length() > 0) {
            String tableName = surveyName.replace(" ", "");
            // A name of only spaces leaves nothing to name a table with.
            if (tableName.length() == 0) {
                return;
            }
            // A SQLite table name may not begin with a digit.
            if (tableName.charAt(0) >= '0' && tableName.charAt(0) <= '9') {
                tableName = "_" + tableName;
            }

            // Must check char to see if its any illegal character that's not legal in a database table.
            for (int i = 0, length = tableName.length(); i < length; i++) {
                // Only digits, ASCII letters and underscore are kept; every other character,
                // including anything above 'z', becomes an underscore. replace changes every copy
                // at once and keeps the length, so the loop bound stays valid. Example: 3
                // acres-north gives 3acres-north, then _3acres-north, then _3acres_north.
                if (tableName.charAt(i) < '0'
                        || tableName.charAt(i) > 'z'
                        || (tableName.charAt(i) > '9' && tableName.charAt(i) < 'A')
                        || (tableName.charAt(i) > 'Z' && tableName.charAt(i) < '_')
                        || (tableName.charAt(i) > '_' && tableName.charAt(i) < 'a')) {

                    tableName = tableName.replace(tableName.charAt(i), '_');
                }
            }

            // Create the table that holds the survey's points.
            try {
                // Different names can map to the same table; for example, Lot A and LotA both give
                // LotA. The second CREATE then fails and the error dialog below is shown.
                activity.database.execSQL("CREATE TABLE "
                        + tableName + " (SurveyName TEXT, Lat REAL, Lng REAL);");
            } catch (SQLiteException e) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.sql_err_dlg_ttl);
                builder.setMessage(R.string.sql_err_dlg_msg);
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.ok, (d, id) -> clearTextAndDismiss(dialog, nameCtrl, d, id));
                builder.show();
                return;
            }

            // Time the survey is saved.
            long surveyDate = new Date().getTime();
            // The zoom is truncated to an int before it is stored.
            int currentZoomLevel = (int) activity.googleMap.getCameraPosition().zoom;

            if (points.size() > 2 && activity.polygonOpen) { // Open polygon: ask whether to close it first.
                // The save dialog is closed and the map unlocked before the second dialog appears.
                dialog.dismiss();
                activity.unlockMap(null);
                AlertDialog dialog = new AlertDialog.Builder(activity, R.style.CustomDialogTheme).create();
                dialog.setCancelable(false);
                @SuppressLint("InflateParams") ViewGroup container = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.alert_dialog_area_open1, null);
                dialog.setView(container);

                // The dismiss listener, not the buttons, writes the survey with the name and table
                // fixed here. ClosePolygonClickListener closes the ring and then dismisses.
                dialog.setOnDismissListener(new SurveySavedDismissListener(this, surveyName, tableName));
                container.findViewById(R.id.closePoly).setOnClickListener(new ClosePolygonClickListener(this, dialog));
                container.findViewById(R.id.addAnotherPoint).setOnClickListener(new DismissClickListener(this, dialog));

                dialog.show();
            } else // Fewer than three points, or a closed polygon.
            {
                dialog.dismiss();
                activity.unlockMap(null);
                // The first column is passed as null. The rest are the name, the save time in
                // milliseconds, the table name, perimeter, area and the truncated zoom.
                activity.database.execSQL("INSERT INTO SurveyTable Values(null,?,?,?,?,?,?)",
                        new Object[]{surveyName, surveyDate, tableName,
                                activity.perimeterMeters, activity.areaSquareMeters, currentZoomLevel});

                // One row per point, in list order, each tagged with the survey name.
                for (int i = 0; i < points.size(); i++) {
                    activity.database.execSQL("INSERT INTO " + tableName + " Values(?,?,?)",
                            new Object[]{surveyName, points.get(i).latitude, points.get(i).longitude});
                }

                Toast toast = Toast.makeText(activity, surveyName + " is saved!",
                        Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }
    }
}
