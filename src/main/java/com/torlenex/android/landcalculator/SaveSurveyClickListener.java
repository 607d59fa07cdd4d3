/*
 * Handles the Insert button of the survey-name dialog. It strips quotes, commas and parentheses
 * from the typed name, rejects a name already in SurveyTable, and derives a table name of letters,
 * digits and underscores, storing both on the activity. With fewer than three points it creates
 * the table and writes the survey at once. Otherwise it creates the table and shows a close-loop
 * dialog; that dialog's CloseLoop and Cancel listeners share this object's fields, and its dismiss
 * listener writes the rows.
 */
package com.torlenex.android.landcalculator;

import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Date;

class SaveSurveyClickListener implements View.OnClickListener  {
    final EnterSurveyCoordinates activity;
    final ViewGroup container;
    final SQLiteDatabase db;
    /**
     * Shared with CloseLoopClickListener, which may append the first point again, and with
     * InsertSurveyOnDismissListener, which writes the list.
     */
    final ArrayList<LatLng> points;
    final AlertDialog dialog;
    SaveSurveyClickListener(EnterSurveyCoordinates activity, ViewGroup container, SQLiteDatabase database, ArrayList<LatLng> points, AlertDialog dialog) {
        this.activity = activity;
        this.container = container;
        this.db = database;
        this.points = points;
        this.dialog = dialog;

    }
    @Override
    public void onClick(View v) {
        TextView textView = container.findViewById(R.id.editText);
        // Quotes and commas are removed and parentheses become underscores. "Lot (A)" becomes
        // "Lot _A_".
        String tempSurveyName = textView.getText().toString().replace("'", "").replace("\"", "").replace(",","").replace('(', '_').replace(')', '_');
        // activity.surveyName is assigned before the emptiness checks below.
        if  (!activity.surveyExists(tempSurveyName, db)) {
            activity.surveyName = tempSurveyName;
            if (tempSurveyName.length() > 0) {
                // Spaces are dropped for the table name, so "Lot _A_" becomes "Lot_A_".
                String baseName = tempSurveyName.replace(" ", "");
                if (baseName.length() == 0) {
                    return;
                }
                // SQLite identifiers cannot start with a digit unless quoted, so "12 Oak" becomes
                // "_12Oak".
                if (baseName.charAt(0) >= '0' && baseName.charAt(0) <= '9') {
                    baseName = "_" + baseName;
                }
                // everything but characters that are between 0-9A-Za-z_ replaced with underscore
                int length = baseName.length();
                int i = 0;

                //set characters that are not alphanumeric or underscore to underscore
                do {

                    // Keeps ASCII 48-57, 65-90, 95 and 97-122, that is digits, letters and
                    // underscore. replace swaps every copy of the bad character at once and keeps
                    // the length, so the loop bound stays valid: "Lot-A" becomes "Lot_A".
                    if ((baseName.charAt(i) < 48 || baseName.charAt(i) > 122) || (baseName.charAt(i) > 57 && baseName.charAt(i) < 65) || (baseName.charAt(i) > 90 && baseName.charAt(i) < 95) || (baseName.charAt(i) > 95 && baseName.charAt(i) < 97 )) {
                        baseName = baseName.replace(baseName.charAt(i), '_');
                    }
                    i++;
                } while ( i < length);


                final AlertDialog dialog = this.dialog;
                // Fewer than three points cannot close a polygon, so the survey is written now:
                // two points give one side as the perimeter and an area of 0.
                if (points.size() <3) {
                    activity.tableName = baseName;
                    try {
                        // CREATE TABLE fails if the table exists, for example when "Lot A" was
                        // saved earlier and "LotA" is entered now; both map to LotA even though
                        // surveyExists sees different names.
                        db.execSQL("CREATE TABLE " + baseName + " (SurveyName TEXT, Lat REAL, Lng REAL);");
                    }
                    catch (SQLiteException e) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle(R.string.pleaseChangeName);
                        builder.setMessage(R.string.chooseAnotherName);
                        builder.setCancelable(false);
                        builder.setPositiveButton(R.string.ok, (di, which) -> clearAndDismissNew(dialog, textView, di, which));
                        builder.show();
                        return;
                    }

                    long surveyDate = new Date().getTime();
                    double perimeter = activity.calculatePerimeter(points);
                    double area = activity.calculateArea(points);

                    // Positional insert: null lets Id autoincrement, and zoom is stored as 14.
                    db.execSQL("INSERT INTO SurveyTable Values(null,?,?,?,?,?,14)", new Object[]{activity.surveyName, surveyDate, baseName, perimeter, area});


                    if (points != null && points.size() > 0) {
                        for(int index = 0;index<points.size();index++) {

                            // Table names cannot be bound as parameters; by this point baseName
                            // holds only letters, digits and underscores.
                            db.execSQL("INSERT INTO "+baseName+" Values(?,?,?)", new Object[]{activity.surveyName, points.get(index).latitude, points.get(index).longitude});

                        }
                    }
                    dialog.dismiss();
                    activity.showSurveyReadyDialog();

                }
                else {
                    // With three or more points the table is made now, but rows are written only
                    // when the close-loop dialog is dismissed.
                    activity.tableName = baseName;
                    try {
                        db.execSQL("CREATE TABLE " + baseName + " (SurveyName TEXT, Lat REAL, Lng REAL);");
                    }
                    catch (SQLiteException e) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle(R.string.pleaseChangeName);
                        builder.setMessage(R.string.chooseAnotherName);
                        builder.setCancelable(false);
                        builder.setPositiveButton(R.string.ok, (di, which) -> clearAndDismissExisting(dialog, textView, di, which));
                        builder.show();
                        return;
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.Theme_Purple_Blue);
                    AlertDialog closeLoopDialog = builder.create();
                    // Not cancelable, so only its CloseLoop and Cancel buttons dismiss it, and
                    // either one triggers the insert.
                    closeLoopDialog.setCancelable(false);
                    ViewGroup layout = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.close_loop_dialog, null);
                    closeLoopDialog.setView(layout);
                    View button = layout.findViewById(R.id.CloseLoop);
                    button.setOnClickListener(new CloseLoopClickListener(this, closeLoopDialog));
                    button = layout.findViewById(R.id.Cancel);
                    button.setOnClickListener(new CancelClickListener(this, closeLoopDialog));
                    closeLoopDialog.setOnDismissListener(new InsertSurveyOnDismissListener(this));
                    closeLoopDialog.show();
                    //Done with this dialog
                    dialog.dismiss();


                }
            }
        }
        else {
            // The OK button's DismissClickListener closes only this message; the name dialog stays
            // open for another name.
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.myDialog);
            builder.setTitle(R.string.app_name);
            builder.setMessage(tempSurveyName + " exists.  Select another name.");
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.ok, new DismissClickListener(this));
            builder.create().show();
        }
    }

    /**
     * Clears the name field while the name dialog is still showing, ignoring any error from
     * setText, and always dismisses the message dialog that called it; which is not used.
     */
    private static void clearAndDismissNew(AlertDialog dialog, TextView editText, DialogInterface di, int which) {
        if (dialog != null && dialog.isShowing()) {
            if (editText != null) {
                try {
                    editText.setText("");
                } catch (Exception e) {
                }
            }
        }
        di.dismiss();
    }
    /**
     * Same steps as clearAndDismissNew, used by the branch with three or more points.
     */
    private static void clearAndDismissExisting(AlertDialog dialog, TextView editText, DialogInterface di, int which) {
        if (dialog != null && dialog.isShowing()) {
            if (editText != null) {
                try {
                    editText.setText("");
                } catch (Exception e) {
                }
            }
        }
        di.dismiss();
    }

}
