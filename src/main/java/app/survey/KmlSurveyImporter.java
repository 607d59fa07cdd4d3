/*
 * Imports surveys from a KML file, given by URI, into the app's SQLite database on a background
 * thread, then reports the outcome in a dialog. importKml starts an ImportTask. Its constructor
 * creates the SurveyTable summary table and shows a progress dialog. doInBackground parses the
 * file, checks the document author, and for each placemark writes its points into a per-survey
 * table plus one summary row per line or polygon geometry. The static helpers tableExists and
 * surveyExists drive the renaming that keeps imported names unique, and onPostExecute turns the
 * integer result code into a message.
 */
package app.survey;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;

import androidx.appcompat.app.AlertDialog;

import com.torlenex.android.landcalculator.R;

import java.io.FileInputStream;
import java.lang.ref.WeakReference;
import java.util.List;

import simpleKML.model.Coordinate;
import simpleKML.model.Coordinates;
import simpleKML.model.Data;
import simpleKML.model.Document;
import simpleKML.model.Feature;
import simpleKML.model.Geometry;
import simpleKML.model.LineString;
import simpleKML.model.Placemark;
import simpleKML.model.Polygon;

public class KmlSurveyImporter {

    /**
     * Held weakly so the importer does not keep the context alive; once it has been collected,
     * importKml does nothing.
     */
    private WeakReference<Context> activityRef;

    public KmlSurveyImporter(Context context) {
        activityRef = new WeakReference<Context>(context);
    }

    public static boolean tableExists(String tableName, SQLiteDatabase db, Context context) {
        // A null or closed handle is replaced by one from DatabaseProvider, and the replacement is
        // used only within this call.
        if (db == null || !db.isOpen()) db = DatabaseProvider.getDatabase(context);
        // The name is bound as a parameter and matched against sqlite_master, so the result is
        // true only when a table with exactly that name exists.
        Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?",
                new String[]{String.valueOf(tableName)});
        if (cursor.moveToFirst()) {
            cursor.close();
            return true;
        }
        cursor.close();
        return false;
    }

    /**
     * Creates SurveyTable first so an empty database answers false instead of failing on a missing
     * table. It then compares SurveyName exactly and case-sensitively, row by row, stopping at the
     * first match; the first-row test and the moveToNext loop together visit each row once.
     */
    public static boolean surveyExists(String surveyName, SQLiteDatabase database, Context context) {
        if (!database.isOpen()) database = DatabaseProvider.getDatabase(context);
        database.execSQL("CREATE TABLE IF NOT EXISTS "
                + "SurveyTable(Id INTEGER PRIMARY KEY AUTOINCREMENT, SurveyName TEXT, SurveyDate REAL, RelatedTableName TEXT, Perimeter REAL, Area REAL, Zoom INTEGER)");
        Cursor cursor = database.rawQuery("Select * From SurveyTable", null);
        if (cursor.moveToFirst()) {
            if (cursor.getString(cursor.getColumnIndexOrThrow("SurveyName")).equals(surveyName)) {
                cursor.close();
                return true;
            } else {
                while (cursor.moveToNext()) {
                    if (cursor.getString(cursor.getColumnIndexOrThrow("SurveyName")).equals(surveyName)) {
                        cursor.close();
                        return true;
                    }
                }
            }
        }
        cursor.close();
        return false;
    }

    public void importKml(Uri uri) {
        Context activity = activityRef.get();
        if (activity == null) return;

        // The constructor runs on the calling thread and shows the progress dialog before execute
        // queues the background work.
        new ImportTask(activity).execute(uri);
    }

    /**
     * Result codes: 0 = not a survey file, 1 = corrupted survey file,
     * 2 = import failed, 3 = import succeeded.
     */
    public static class ImportTask extends AsyncTask<Uri, Void, Integer> {

        private WeakReference<Context> activityRef;
        private WeakReference<Dialog> progressDialogRef;
        /**
         * Obtained once in the constructor and shared by every statement in doInBackground,
         * including the static existence checks it passes it to.
         */
        private SQLiteDatabase database;

        /**
         * SurveyTable and its column names; the column names also serve as the ExtendedData keys
         * read from each placemark.
         */
        private final String tableName = "SurveyTable";
        private final String surveyNameColumn = "SurveyName";
        private final String perimeterColumn = "Perimeter";
        private final String areaColumn = "Area";
        private final String relatedTableColumn = "RelatedTableName";
        private final String surveyDateColumn = "SurveyDate";
        private final String idColumn = "Id";
        private final String zoomColumn = "Zoom";

        public ImportTask(Context activity) {
            this.activityRef = new WeakReference<Context>(activity);

            this.database = DatabaseProvider.getDatabase(activity);
            this.database.execSQL("CREATE TABLE IF NOT EXISTS "
                    + this.tableName
                    + "(Id INTEGER PRIMARY KEY AUTOINCREMENT, SurveyName TEXT, SurveyDate REAL, RelatedTableName TEXT, Perimeter REAL, Area REAL, Zoom INTEGER)");
            // Indeterminate and not cancelable, so the user waits until onPostExecute dismisses
            // it.
            ProgressDialog dialog = ProgressDialog.show(
                    activity,
                    activity.getString(R.string.app_name),
                    activity.getString(R.string.please_wait), true, false);
            progressDialogRef = new WeakReference<Dialog>(dialog);
        }

        @Override
        protected Integer doInBackground(Uri... uris) {
            Context activity = activityRef.get();
            // Without the context the content resolver cannot be reached, so this is reported as a
            // failed import.
            if (activity == null) return 2;

            simpleKML.Serializer serializer = new simpleKML.Serializer();
            simpleKML.model.Kml kml;
            long surveyDate = 0;
            double surveyPerimeter = 0, surveyArea = 0;
            String relatedTableName;
            int zoom = 0;
            String surveyName;
            // Any failure to open or parse the stream ends the task with code 2.
            try (FileInputStream in = (FileInputStream) activity
                    .getContentResolver().openInputStream(uris[0])) {
                kml = serializer.read(in);
            } catch (Exception e) {
                return 2;
            }
            if (kml == null) return 2;
            Feature feature = kml.getFeature();

            // A file counts as a survey file only when its root feature is a Document whose author
            // equals the exact string this app writes; anything else yields code 0.
            if (!(feature instanceof Document))
                return 0;

            Document kmlDocument = (Document) feature;

            if (kmlDocument == null
                    || kmlDocument.getAuthor() == null)
                return 0;

            String documentAuthor = kmlDocument.getAuthor();

            if (!documentAuthor.equals("Land Calculator for Android"))
                return 0;

            List<Feature> documentFeatures = kmlDocument.getFeatureList();
            // A recognised survey document with no feature list is treated as corrupted.
            if (documentFeatures == null) return 1;

            for (Feature documentFeature : documentFeatures) {
                // Reset for each feature, so a placemark without a RelatedTableName item falls
                // into the unnamed case below instead of reusing the previous placemark's table
                // name.
                relatedTableName = "";
                try {
                    if (documentFeature instanceof Placemark) {
                        surveyName = ((Placemark) documentFeature).getName();
                        simpleKML.model.ExtendedData extData = documentFeature.getExtendedData();
                        // A placemark without extended data is skipped and nothing is written for
                        // it.
                        if (extData == null) continue;
                        List<Data> extDataList = extData.getDataList();

                        // Items with other names are ignored. A value that fails Long, Double or
                        // Integer parsing throws and is caught below as code 2.
                        for (Data extendedDataItem : extDataList) {
                            if (extendedDataItem.getName().equals(surveyDateColumn)) {
                                surveyDate = Long.parseLong(extendedDataItem.getValue());
                            } else if (extendedDataItem.getName().equals(relatedTableColumn)) {
                                relatedTableName = extendedDataItem.getValue();
                            } else if (extendedDataItem.getName().equals(perimeterColumn)) {
                                surveyPerimeter = Double.parseDouble(extendedDataItem.getValue());
                            } else if (extendedDataItem.getName().equals(areaColumn)) {
                                surveyArea = Double.parseDouble(extendedDataItem.getValue());
                            } else if (extendedDataItem.getName().equals(zoomColumn)) {
                                zoom = Integer.parseInt(extendedDataItem.getValue());
                            }
                        }
                        // A missing or empty placemark name stops the import at this placemark
                        // with code 1.
                        if (surveyName == null || surveyName.length() == 0)
                            return 1;
                        // For example, Field (A),'x' becomes Field _A_x.
                        surveyName = surveyName.replace("'", "").replace("\"", "").replace(",", "").replace('(', '_').replace(')', '_');
                        // Without a related table name, both names fall back to unnamed, and the
                        // placemark's own name is discarded.
                        if (relatedTableName.equals("")) {
                            surveyName = "unnamed";
                            relatedTableName = "unnamed";
                        }
                        // Append '$' until the names no longer clash with existing surveys or tables
                        while (KmlSurveyImporter.surveyExists(surveyName, database, activity)) {
                            surveyName += "$";
                        }

                        while (KmlSurveyImporter.tableExists(relatedTableName, database, activity)) {
                            relatedTableName += "$";
                        }
                        // The table name comes from the imported file, so it is quoted as an identifier
                        String quotedTableName = "\"" + relatedTableName.replace("\"", "\"\"") + "\"";
                        List<Geometry> surveyGeometries = ((Placemark) documentFeature).getGeometryList();
                        // Every LineString or Polygon in the placemark appends its points to the
                        // same related table and adds its own summary row. A placemark with two
                        // such geometries therefore produces two SurveyTable rows with the same
                        // name; other geometry types are ignored.
                        if (surveyGeometries != null) {
                            for (Geometry surveyGeometry : surveyGeometries) {
                                if (surveyGeometry instanceof LineString) {
                                    Coordinates surveyCoordinates = ((LineString) surveyGeometry).getCoordinates();
                                    // A LineString without a Coordinates element marks the file
                                    // corrupted, while a null point list only skips that geometry.
                                    if (surveyCoordinates == null) return 1;
                                    List<Coordinate> coordinates = surveyCoordinates.getList();
                                    if (coordinates == null) continue;
                                    database.execSQL("CREATE TABLE IF NOT EXISTS "
                                            + quotedTableName
                                            + " (SurveyName TEXT, Lat REAL, Lng REAL);");
                                    for (Coordinate coordinate : coordinates) {
                                        database.execSQL("INSERT INTO "
                                                + quotedTableName + " Values('" + surveyName + "',"
                                                + coordinate.getLatitude() + ","
                                                + coordinate.getLongitude() + ")");
                                    }
                                    // Id is passed as null so AUTOINCREMENT assigns it; the
                                    // remaining values follow the column order of the CREATE
                                    // statement.
                                    database.execSQL("INSERT INTO " + tableName + " Values(?,?,?,?,?,?,?)",
                                            new Object[]{null, surveyName, surveyDate, relatedTableName,
                                                    surveyPerimeter, surveyArea, zoom}
                                    );
                                } else if (surveyGeometry instanceof Polygon) {
                                    // A missing boundary, ring or coordinates object in this chain
                                    // throws and is caught as code 2 rather than 1.
                                    List<Coordinate> coordinates = ((Polygon) surveyGeometry).getOuterBoundaryIs()
                                            .getLinearRing()
                                            .getCoordinates()
                                            .getList();
                                    if (coordinates == null) continue;
                                    database.execSQL("CREATE TABLE IF NOT EXISTS "
                                            + quotedTableName
                                            + " (SurveyName TEXT, Lat REAL, Lng REAL);");
                                    for (Coordinate coordinate : coordinates) {
                                        database.execSQL("INSERT INTO "
                                                + quotedTableName + " Values('" + surveyName + "',"
                                                + coordinate.getLatitude() + ","
                                                + coordinate.getLongitude() + ")");
                                    }
                                    database.execSQL("INSERT INTO " + tableName + " Values(?,?,?,?,?,?,?)",
                                            new Object[]{null, surveyName, surveyDate, relatedTableName,
                                                    surveyPerimeter, surveyArea, zoom}
                                    );
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    return 2;
                }
                // Cleared after each placemark so its date, perimeter, area and zoom do not carry
                // over into a later placemark that lacks those items.
                surveyDate = 0;
                surveyArea = 0;
                surveyPerimeter = 0;
                zoom = 0;
            }
            // Reached after every feature has been processed, including when the document holds no
            // placemarks at all.
            return 3;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // The dialog is dismissed before the context check, so it closes even when no message
            // can be shown.
            Dialog dialog = progressDialogRef.get();
            if (dialog != null) {
                dialog.dismiss();
            }
            Context activity = activityRef.get();
            if (activity == null) return;

            // Each of the four codes returned by doInBackground selects one string resource.
            if (result == 3) {
                showMessage(activity.getString(R.string.survey_file_import_success));
            } else if (result == 1) {
                showMessage(activity.getString(R.string.corrupted_survey_file));
            } else if (result == 0) {
                showMessage(activity.getString(R.string.not_survey_file));
            } else if (result == 2) {
                showMessage(activity.getString(R.string.survey_file_import_failed));
            }
        }

        public void showMessage(String message) {
            Context activity = activityRef.get();
            if (activity == null) return;

            // Returns early once the context is gone; otherwise shows a dialog titled with the app
            // name whose single button only closes it.
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.app_theme_dialog);
            builder.setTitle(activity.getString(R.string.app_name));
            builder.setMessage(message);
            builder.setPositiveButton("OK",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }
            );

            builder.show();
        }
    }
}
