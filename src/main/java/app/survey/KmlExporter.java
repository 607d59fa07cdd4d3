/*
 * Exports saved land surveys from the local SQLite database as a KML file and then hands the file
 * to the user. KmlExporter only holds the request settings and, when export() is called, builds an
 * ExportTask if the context is still alive. ExportTask's constructor runs on the calling thread:
 * it reads the unit preference, ensures SurveyTable exists and shows a progress dialog. writeKml
 * then runs off the main thread, reading each survey row and its point table into styled
 * placemarks and serializing them. showResult runs back on the main thread to dismiss the progress
 * dialog and then show a message, open a share chooser or launch a KML viewer.
 */
package app.survey;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.preference.PreferenceManager;

import com.torlenex.android.landcalculator.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import simpleKML.Serializer;
import simpleKML.model.Boundary;
import simpleKML.model.Coordinate;
import simpleKML.model.Coordinates;
import simpleKML.model.Data;
import simpleKML.model.Document;
import simpleKML.model.ExtendedData;
import simpleKML.model.Feature;
import simpleKML.model.Geometry;
import simpleKML.model.Icon;
import simpleKML.model.IconStyle;
import simpleKML.model.Kml;
import simpleKML.model.LineString;
import simpleKML.model.LineStyle;
import simpleKML.model.LinearRing;
import simpleKML.model.Placemark;
import simpleKML.model.Point;
import simpleKML.model.PolyStyle;
import simpleKML.model.Polygon;
import simpleKML.model.Style;
import simpleKML.model.StyleSelector;

/**
 * Wrapper class of an AsyncTask which exports a KML file
 * from data stored in an SQLite table
 *
 */
public class KmlExporter {


    /**
     * Held weakly so a pending export does not keep an Activity alive; if the context has been
     * collected, export() silently does nothing.
     */
    private WeakReference contextRef;
    private File kmlFile;
    /**
     * Passed through unchanged to ExportTask, where share takes precedence over view when both are
     * true.
     */
    private boolean shareAfterSave, viewAfterSave;
    /**
     * Null exports every survey; otherwise only rows whose name matches exactly.
     */
    private String surveyName;

    /**
     * Constructor
     * @param context
     * @param kmlFile
     * @param shareAfterSave
     * @param viewAfterSave
     * @param surveyName
     */
    public KmlExporter(Context context, File kmlFile, boolean shareAfterSave, boolean viewAfterSave,
            String surveyName) {
        contextRef = new WeakReference<>(context);
        this.kmlFile = kmlFile;
        this.shareAfterSave = shareAfterSave;
        this.viewAfterSave = viewAfterSave;
        this.surveyName = surveyName;
    }

    /**
     * Execute export task
     */
    public void export() {
        // The context may already be gone, for example after the Activity was destroyed, so
        // nothing is started and no dialog appears.
        Context context = (Context) contextRef.get();
        if (context == null) {
            return;
        }
        // A fresh task is built on every call because an AsyncTask can run only once; its
        // constructor shows the progress dialog on this thread before any background work starts.
        ExportTask task = new ExportTask(context, kmlFile, shareAfterSave, viewAfterSave, surveyName);
        // The empty Void array becomes the params array that doInBackground casts back to Void[].
        task.execute(new Void[0]);
    }

    /**
     * An AsyncTask to write a simpleKML object to a file
     * External classes may pass a survey name to export
     * only that survey, otherwise all surveys in the
     * database are written to the kml file
     * May optionally share the file or view it in
     * Google Earth
     *
     */
    private static class ExportTask extends AsyncTask {

        /**
         * These names must match the CREATE TABLE statement in the constructor and the columns
         * read in writeKml, or getColumnIndexOrThrow fails.
         */
        private final String tableName = "SurveyTable";
        private final String nameColumn = "SurveyName";
        private final String perimeterColumn = "Perimeter";
        private final String areaColumn = "Area";
        private final String relatedTableColumn = "RelatedTableName";
        private final String dateColumn = "SurveyDate";
        private final String idColumn = "Id";
        private final String zoomColumn = "Zoom";

        /**
         * Both references are weak so the task does not pin the dialog or the Activity; showResult
         * copes with either having been collected.
         */
        private WeakReference progressDialogRef;
        private WeakReference contextRef;
        private File outputFile;
        private boolean share = false, viewInEarth = false;
        /**
         * Null selects every survey ordered by name; a non-null value is bound as a query
         * parameter.
         */
        private String surveyFilter = null;
        private SharedPreferences prefs;
        /**
         * Codes returned by writeKml and compared in showResult: 0 means the query matched no
         * survey rows, 1 means the file was written, 2 means serialization threw.
         */
        private final int resultNone = 0, resultSuccess = 1, resultError = 2;
        private SQLiteDatabase db;
        /**
         * Read once in the constructor, so changing the preference mid-export has no effect; any
         * value other than "si" selects feet and miles.
         */
        private String unitPref = "si";

        /**
         * Constructor
         * @param context
         * @param outputFile
         * @param email
         * @param viewInEarth
         */
        public ExportTask(Context context, File outputFile, boolean email, boolean viewInEarth, String surveyName) {
            contextRef = new WeakReference(context);
            this.outputFile = outputFile;
            share = email;
            this.viewInEarth = viewInEarth;
            surveyFilter = surveyName;
            // Preferences are read here, on the calling thread, rather than in the background
            // method.
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
            unitPref = prefs.getString("unit_pref", "si");
            // The table is created here so the query in writeKml cannot fail on a fresh install
            // with no surveys yet.
            db = DatabaseProvider.getDatabase(context);
            // Set up the survey database
            db.execSQL("CREATE TABLE IF NOT EXISTS " + tableName +
                    "(" + idColumn + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + nameColumn + " TEXT, " + dateColumn + " REAL, " + relatedTableColumn + " TEXT, "
                    + perimeterColumn + " REAL, " + areaColumn + " REAL, " + zoomColumn + " INTEGER)");
            // Indeterminate and not cancelable, so it stays up until showResult dismisses it.
            ProgressDialog progressDialog = ProgressDialog.show(context, context.getString(R.string.app_name),
                    context.getString(R.string.latest_summary), true, false);
            progressDialogRef = new WeakReference(progressDialog);
        }

        /**
         * Create notice dialog
         * @param message must not be null
         */
        private void showMessage(String message) {
            // If the context is gone the message is simply dropped.
            Context context = (Context) contextRef.get();
            if (context == null) {
                return;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.GreenAlertDialogTheme);
            builder.setTitle(context.getString(R.string.app_name));
            builder.setMessage(message);
            builder.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.show();
        }

        /**
         * Reads the surveys from the database and writes them to a kml file
         * Must be run in a background thread or crash may occur
         * @return resultSuccess if kml is written successfully, resultNone if there
         *         is no survey to write, otherwise resultError
         */
        public Integer writeKml(Void... args) {

            // One serializer, Date and DateFormat are created per call and reused for every survey
            // row; dateObj is mutated with setTime for each row instead of being reallocated.
            Serializer serializer = new Serializer();
            Kml kml = new Kml();
            Date dateObj = new Date();
            DateFormat df = DateFormat.getDateInstance();
            // Top level Document object
            Document document = new Document();
            document.setName("Land Calculator");
            document.setAuthor("Land Calculator for Android");

            // Shared style for both the Polygon and Placemark
            Style airspaceStyle = new Style();
            // Each placemark refers to this id as "#blueStyle", so the id and those style URLs
            // must change together.
            airspaceStyle.setStyleId("blueStyle");
            LineStyle lineStyle = new LineStyle();
            lineStyle.setWidth(8f);
            lineStyle.setColor("a3ff23f1");
            airspaceStyle.setLineStyle(lineStyle);
            PolyStyle polyStyle = new PolyStyle();
            polyStyle.setColor("a1ff400c");
            airspaceStyle.setPolyStyle(polyStyle);
            IconStyle airIconStyle = new IconStyle();
            Icon icon = new Icon();
            icon.setHref("https://www.landcalc.example/land_calculator_icon.png");
            airIconStyle.setIcon(icon);
            airspaceStyle.setIconStyle(airIconStyle);

            // The style list lives on the Document, so every placemark shares one style
            // definition.
            ArrayList<StyleSelector> styles = new ArrayList();
            styles.add(airspaceStyle);
            document.setStyleSelector(styles);

            // List of Placemarks to be placed in the Document
            ArrayList<Feature> placemarkList = new ArrayList<>();

            // Add the Document to the KML object
            kml.setFeature(document);

            // Get and check data from SurveyTable
            Cursor cursor;
            // With no filter all surveys are read in name order; with a filter the name is passed
            // as a bound argument, so quotes in it cannot break the SQL.
            if (surveyFilter == null) {
                cursor = db.rawQuery("SELECT DISTINCT * "
                        + "FROM " + tableName + " ORDER BY " + nameColumn, null);
            } else {
                cursor = db.rawQuery("SELECT * "
                                + "FROM " + tableName + " WHERE " + nameColumn + " = ?"
                        , new String[]{surveyFilter});
            }
            // An empty result skips the loop entirely and falls through to close the cursor and
            // return resultNone.
            if (cursor.moveToFirst()) {

                // Write a kml styled Placemark for every instance in the SurveyTable
                do {
                    // The related table name is stored per survey and names the table that holds
                    // that survey's points.
                    String relatedTableName = cursor.getString(cursor.getColumnIndexOrThrow(relatedTableColumn));
                    String surveyName = cursor.getString(cursor.getColumnIndexOrThrow(nameColumn));
                    long surveyDate = cursor.getLong(cursor.getColumnIndexOrThrow(dateColumn));
                    double perim = cursor.getDouble(cursor.getColumnIndexOrThrow(perimeterColumn));
                    double area = cursor.getDouble(cursor.getColumnIndexOrThrow(areaColumn));
                    int zoom = cursor.getInt(cursor.getColumnIndexOrThrow(zoomColumn));
                    String perimOut = "";
                    String areaOut = "";

                    // The stored date is read as epoch milliseconds and formatted with the
                    // device's default date style and locale.
                    dateObj.setTime(surveyDate);
                    String dateOut = df.format(dateObj);

                    // Convert perimeter and area data to useful units (SI or English)
                    if (unitPref.equals("si")) {
                        // Below 1000 m the perimeter is rounded to two decimals in meters and the
                        // area to three in m²; for example perim 850.456 gives round(85045.6) =
                        // 85046, then 850.46 meters.
                        if (perim < 1000) {
                            perimOut = Math.round(perim * 100d) / 100d + " meters";
                            areaOut = Math.round(area * 1000d) / 1000d + " m\u00b2";
                        } else {
                            // Above the threshold both values switch to kilometers; perim 1234.567
                            // gives round(123456.7) = 123457, then 1.23457 kilometers, and area is
                            // rounded to whole m² and then divided by 1000000, so 2500000.4
                            // becomes 2.5 km².
                            perimOut = Math.round(perim * 100000d / 1000d) / 100000d + " kilometers";
                            areaOut = Math.round(area * 1000000d / 1000000d) / 1000000d + " km\u00b2";
                        }
                    } else {
                        // The English branch switches from feet to miles at 1609.34 m, roughly one
                        // mile, using the conversion helpers.
                        if (perim < 1609.34) {
                            perimOut = Math.round(DensityUtils.metersToFeet(perim) * 10d) / 10d + " feet";
                            areaOut = Math.round(DensityUtils.squareMetersToSquareFeet(area) * 100d) / 100d + " ft\u00b2";
                        } else {
                            perimOut = Math.round(DensityUtils.metersToMiles(perim) * 100000d) / 100000d + " miles";
                            areaOut = Math.round(DensityUtils.squareMetersToSquareMiles(area) * 1000000d) / 1000000D + " miles\u00b2";
                        }
                    }

                    // Make sure the table holding the survey points exists
                    db.execSQL("CREATE TABLE IF NOT EXISTS " + relatedTableName
                            + " (SurveyName TEXT, Lat REAL, Lng REAL);");

                    // Write the data to the <coordinates> element of the kml file
                    Cursor cur = db.rawQuery("SELECT SurveyName, Lat, Lng "
                            + "FROM " + relatedTableName, null);


                    // Surveys with three or more points become a Polygon or LineString; exactly
                    // two points take the simpler line branch below; zero or one point yields no
                    // placemark at all.
                    if (cur.getCount() >= 3 && cur.moveToFirst()) {
                        // The first and last rows are compared with exact equality, so a path
                        // counts as closed only when its final point repeats the first one
                        // exactly.
                        double testLat = cur.getDouble(cur.getColumnIndexOrThrow("Lat"));
                        double testLng = cur.getDouble(cur.getColumnIndexOrThrow("Lng"));
                        cur.moveToLast();
                        double testLat2 = cur.getDouble(cur.getColumnIndexOrThrow("Lat"));
                        double testLng2 = cur.getDouble(cur.getColumnIndexOrThrow("Lng"));

                        LineString lineString;
                        Polygon polygon;

                        // A closed path is written as a Polygon, an open one as a LineString
                        if (testLat == testLat2 && testLng == testLng2) {
                            polygon = new Polygon();
                            lineString = null;
                        } else {
                            lineString = new LineString();
                            polygon = null;
                        }


                        // A Placemark may contain a Polygon or LineString, etc
                        // Set and attach geometry to Placemark
                        Placemark placemark = new Placemark();
                        // Must match the style id set on the Document's shared style.
                        placemark.setStyleUrl("#blueStyle");
                        placemark.setName(surveyName);

                        // Area is shown only for closed shapes; an open LineString lists date and
                        // perimeter only.
                        if (polygon != null) {
                            placemark.setDescription("Survey Date: " + dateOut
                                    + "\n" + "Perimeter: " + perimOut
                                    + "\n" + "Area: " + areaOut);
                        } else {
                            placemark.setDescription("Survey Date: " + dateOut
                                    + "\n" + "Perimeter: " + perimOut);
                        }

                        // Store data for re-usable fields in ExtendedData
                        ExtendedData extendedData = new ExtendedData();
                        // Raw unrounded numbers and the table name are kept alongside the
                        // human-readable description so the values can be read back without
                        // reparsing text.
                        List<Data> dataList = new ArrayList<>();
                        Data data = new Data();
                        data.setName("SurveyDate");
                        data.setValue(String.valueOf(surveyDate));
                        dataList.add(data);
                        data = new Data();
                        data.setName("RelatedTableName");
                        data.setValue(relatedTableName);
                        dataList.add(data);
                        data = new Data();
                        data.setName("Perimeter");
                        data.setValue(String.valueOf(perim));
                        dataList.add(data);
                        data = new Data();
                        data.setName("Area");
                        data.setValue(String.valueOf(area));
                        dataList.add(data);
                        data = new Data();
                        data.setName("Zoom");
                        data.setValue(String.valueOf(zoom));
                        dataList.add(data);
                        extendedData.setDataList(dataList);
                        placemark.setExtendedData(extendedData);


                        // The geometry hierarchy is built from the
                        // Coordinates object on down.
                        Boundary boundary = new Boundary();
                        // Boundary and LinearRing are built for every survey but attached only
                        // when the path is closed.
                        LinearRing linearRing = new LinearRing();
                        // Add lat/lng array to KML
                        Coordinates coordinates = new Coordinates();

                        // The cursor was left on the last row by the closed-path test, so it must
                        // be rewound before reading all points.
                        cur.moveToFirst();
                        ArrayList<Coordinate> aCoordinates = new ArrayList<>();
                        double lat, lng;
                        do {
                            lat = cur.getDouble(cur.getColumnIndexOrThrow("Lat"));
                            lng = cur.getDouble(cur.getColumnIndexOrThrow("Lng"));
                            // KML orders coordinates as longitude, latitude, altitude, so lng is
                            // passed first and altitude is fixed at zero.
                            aCoordinates.add(new Coordinate(lng, lat, 0d));
                        } while (cur.moveToNext());

                        Point point = new Point();
                        // The list is never empty here because the branch requires at least three
                        // rows, so index 0 is the survey's first point.
                        point.setCoordinates(aCoordinates.get(0));
                        point.setExtrude(400);
                        point.setAltitudeMode("relativeToGround");

                        coordinates.setList(aCoordinates);
                        if (polygon != null) {
                            linearRing.setCoordinates(coordinates);
                            boundary.setLinearRing(linearRing);
                            polygon.setOuterBoundaryIs(boundary);
                        } else {
                            lineString.setCoordinates(coordinates);
                        }
                        ArrayList<Geometry> geoList = new ArrayList<>();
                        if (polygon != null) {
                            geoList.add(polygon);
                        } else {
                            geoList.add(lineString);
                        }
                        placemark.setGeometryList(geoList);

                        // Each survey also gets a separate point placemark at its first vertex
                        // with the same name, style and description.
                        Placemark placePoint = new Placemark();
                        placePoint.setStyleUrl("#blueStyle");
                        placePoint.setName(surveyName);
                        if (polygon != null) {
                            placePoint.setDescription("Survey Date: " + dateOut
                                    + "\n" + "Perimeter: " + perimOut
                                    + "\n" + "Area: " + areaOut);
                        } else {
                            placePoint.setDescription("Survey Date: " + dateOut
                                    + "\n" + "Perimeter: " + perimOut);
                        }

                        geoList = new ArrayList<>();
                        geoList.add(point);
                        placePoint.setGeometryList(geoList);

                        // Add the Placemarks to the list
                        placemarkList.add(placemark);
                        placemarkList.add(placePoint);
                        // The document is updated with the placemarks so far, so each write below
                        // serializes every survey processed up to this one.
                        document.setFeatureList(placemarkList);
                        kml.setFeature(document);

                        try {
                            // On a failed write both open cursors are closed before returning,
                            // since the normal close calls further down would be skipped.
                            serializer.write(kml, outputFile);
                        } catch (Exception e) {
                            cur.close();
                            cursor.close();
                            return resultError;
                        }
                    } else if (cur.getCount() == 2 && cur.moveToFirst()) { // Two points (survey is actually a single line)
                        // The two-point branch always uses a LineString; its description labels
                        // the perimeter value as length.
                        LineString lineString = new LineString();

                        // A Placemark may contain a Polygon or LineString, etc
                        // Set and attach geometry to Placemark
                        Placemark placemark = new Placemark();
                        placemark.setStyleUrl("#blueStyle");
                        placemark.setName(surveyName);
                        placemark.setDescription("Survey Date: " + dateOut
                                + "\n" + "Length: " + perimOut);

                        // Store data for re-usable fields in ExtendedData
                        ExtendedData extendedData = new ExtendedData();
                        List<Data> dataList = new ArrayList<>();
                        Data data = new Data();
                        data.setName("SurveyDate");
                        data.setValue(String.valueOf(surveyDate));
                        dataList.add(data);
                        data = new Data();
                        data.setName("RelatedTableName");
                        data.setValue(relatedTableName);
                        dataList.add(data);
                        data = new Data();
                        data.setName("Perimeter");
                        data.setValue(String.valueOf(perim));
                        dataList.add(data);
                        data = new Data();
                        data.setName("Area");
                        data.setValue(String.valueOf(area));
                        dataList.add(data);
                        data = new Data();
                        data.setName("Zoom");
                        data.setValue(String.valueOf(zoom));
                        dataList.add(data);
                        extendedData.setDataList(dataList);
                        placemark.setExtendedData(extendedData);


                        // Add lat/lng array to KML
                        Coordinates coordinates = new Coordinates();

                        // Both rows are read into the coordinate list; unlike the branch above, no
                        // Polygon is possible here.
                        cur.moveToFirst();
                        ArrayList<Coordinate> aCoordinates = new ArrayList<>();
                        double lat, lng;
                        do {
                            lat = cur.getDouble(cur.getColumnIndexOrThrow("Lat"));
                            lng = cur.getDouble(cur.getColumnIndexOrThrow("Lng"));
                            aCoordinates.add(new Coordinate(lng, lat, 0d));
                        } while (cur.moveToNext());

                        Point point = new Point();
                        point.setCoordinates(aCoordinates.get(0));
                        point.setExtrude(400);
                        point.setAltitudeMode("relativeToGround");

                        coordinates.setList(aCoordinates);
                        lineString.setCoordinates(coordinates);
                        ArrayList<Geometry> geoList = new ArrayList<>();
                        geoList.add(lineString);
                        placemark.setGeometryList(geoList);

                        Placemark placePoint = new Placemark();
                        placePoint.setStyleUrl("#blueStyle");
                        placePoint.setName(surveyName);
                        // This point placemark's description includes the area as well as the
                        // length.
                        placePoint.setDescription("Survey Date: " + dateOut
                                + "\n" + "Length: " + perimOut
                                + "\n" + "Area: " + areaOut);
                        geoList = new ArrayList<>();
                        geoList.add(point);
                        placePoint.setGeometryList(geoList);

                        // Add the Placemarks to the list
                        placemarkList.add(placemark);
                        placemarkList.add(placePoint);
                    }
                    // Each survey's point cursor is closed before moving to the next survey row.
                    cur.close();

                } while (cursor.moveToNext());
                cursor.close();

                // After all rows, the document holds two placemarks per survey that had at least
                // two points.
                document.setFeatureList(placemarkList);
                kml.setFeature(document);

                try {
                    // The survey cursor is already closed, so only the error code needs returning
                    // here.
                    serializer.write(kml, outputFile);
                } catch (Exception e) {
                    return resultError;
                }
                // Success is reported whenever the survey query found rows, even if every survey
                // had fewer than two points and the document has no placemarks.
                return resultSuccess;
            }
            cursor.close();
            return resultNone;

        }

        /**
         * Show a "save complete" dialog
         * @param result must not be null.  There are several codes. 1 = success.
         */
        public void showResult(Integer result) {

            // The progress dialog is dismissed first, whatever the outcome, so it never stays on
            // screen after the task ends.
            ProgressDialog progressDialog = (ProgressDialog) progressDialogRef.get();
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            // Without a live context no message or intent can be started, so the result is
            // dropped.
            Context context = (Context) contextRef.get();
            if (context == null) {
                return;
            }


            // The boxed result is unboxed for comparison against the int codes; a null result
            // would throw here.
            if (result == resultSuccess) {

                // With neither sharing nor viewing requested the user just sees a save-complete
                // notice.
                if (!share && !viewInEarth) {
                    showMessage(context.getString(R.string.saveCompleteKML));
                } else if (share) {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_EMAIL, "");
                    intent.putExtra(Intent.EXTRA_SUBJECT, context.getResources().getString(R.string.compliment));
                    intent.putExtra(Intent.EXTRA_TEXT, context.getResources().getString(R.string.sharing_body));


                    // The authority string must match a FileProvider declared in the manifest, and
                    // getUriForFile throws IllegalArgumentException if the file lies outside its
                    // configured paths.
                    Uri attachmentUri = FileProvider.getUriForFile(context,
                            "com.torlenex.android.landcalculator.fileprovider",
                            outputFile
                    );
                    // The content URI attaches the KML file to the share intent.
                    intent.putExtra(Intent.EXTRA_STREAM, attachmentUri);
                    context.startActivity(Intent.createChooser(intent, context.getResources().getString(R.string.sending_email)));
                } else if (viewInEarth) {
                    //launch Google Earth
                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                    // The URI permission flags let the receiving app read the content URI, and
                    // NEW_TASK allows starting from a non-Activity context.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_NEW_DOCUMENT
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                            | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // Restricting the intent to one package means no chooser appears; if that app
                    // is not installed, startActivity throws ActivityNotFoundException, which the
                    // catch below turns into a toast.
                    intent.setPackage("com.google.earth");
                    intent.setDataAndType(FileProvider.getUriForFile(context,
                            "com.torlenex.android.landcalculator.fileprovider",
                            outputFile
                    ), "application/vnd.google-earth.kml+xml");


                    try {
                        // The informational toast is shown before the launch attempt, so it
                        // appears even when the launch fails.
                        Toast.makeText(context, context.getResources().getString(R.string.earth_dialog), Toast.LENGTH_LONG).show();
                        context.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(context, "Error", Toast.LENGTH_LONG).show();
                    }
                }

            } else if (result == resultNone) {
                // Reached only when the survey query returned no rows.
                showMessage(context.getString(R.string.no_data));
            } else if (result == resultError) {
                showMessage(context.getString(R.string.error_saving));
            }
        }

        /**
         * Runs on the worker thread; the cast works because export() passes a Void array.
         */
        @Override
        public Object doInBackground(Object[] objects) {
            return writeKml((Void[]) objects);
        }

        /**
         * Runs on the main thread, where dialogs and activities can be started.
         */
        @Override
        public void onPostExecute(Object o) {
            showResult((Integer) o);
        }
    }
}
