/*
 * Records a walking survey as a foreground location service. Each GPS fix is appended to the
 * survey's own table, the survey's summary row in SurveyTable is refreshed with the running
 * perimeter, and a local broadcast announces the new point. onStartCommand takes the names from
 * the intent, registers the stop and reset receivers and starts GPS updates. A stop broadcast can
 * close the polygon and store area and perimeter, then announces finalization and stops the
 * service. A reset broadcast wipes the collected points.
 */
package com.torlenex.android.landcalculator;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Date;

import app.survey.PolygonArea;
import app.survey.DatabaseProvider;
import app.survey.Distance;
import app.survey.NotificationChannels;

public class WalkingSurveyRecordingService extends Service implements LocationListener {


    public double latitude = 999, longitude = 999;
    public float bearing, speed;
    /**
     * Column and table names used by both onLocationChanged and StopRecordingReceiver when they
     * update the summary row; they must match the schema of SurveyTable.
     */
    public final String SURVEY_TABLE = "SurveyTable";
    public final String SURVEY_NAME_COLUMN = "SurveyName";
    public final String PERIMETER_COLUMN = "Perimeter";
    public final String AREA_COLUMN = "Area";
    public final String ID_COLUMN = "Id";
    public final String ZOOM_COLUMN = "Zoom";
    public final String RELATED_TABLE_COLUMN = "RelatedTableName";
    public final String SURVEY_DATE_COLUMN = "SurveyDate";
    public SQLiteDatabase database;
    public StopRecordingReceiver stopRecordingReceiver;
    public ResetRecordingReceiver resetRecordingReceiver;
    public LocationManager locationManager;
    /**
     * Set from the start intent. If still null when a fix or a stop arrives, they fall back to the
     * values stored in preferences, with "none" as the default.
     */
    public String tableName, surveyName;
    public IBinder binder;
    public NotificationManagerCompat notificationManager;
    public static int NOTIFICATION_ID = 9031;
    public Location lastLocation;
    /**
     * Every fix recorded in this run, in order. Perimeter and area are recomputed from the whole
     * list, and a reset clears it.
     */
    public ArrayList<LatLng> points;
    public double perimeter;
    /**
     * Starts false and is read only by StopRecordingReceiver. Since it is public, a bound client
     * can set it.
     */
    public boolean closeLoop = false;
    public SharedPreferences preferences;
    public LocalBroadcastManager localBroadcastManager;


    /**
     * Notifications on Android O and later need a channel. Its id must stay equal to the id given
     * to the NotificationCompat.Builder in startRecordingForeground.
     */
    private void createNotificationChannel() {
        // Create notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = NotificationChannels.createChannel("landcalculator", "Land_Calculator", NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("Land Calculator Channel");
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(channel);
        }


    }

    /**
     * Sent after every stored fix with no extras, so it only signals that a new row exists.
     * Listeners must register for this exact action string.
     */
    private void broadcastSurveyRecording() {
        // Notifies listeners that a new point has been recorded.
        Intent intent = new Intent("com.torlenex.landcalculator.surveyrecordingbroadcast");
        localBroadcastManager.sendBroadcast(intent);
    }

    private void startRecordingForeground() {

        String contentText = getString(R.string.click_to_open_survey);
        // FLAG_IMMUTABLE exists only from API 23, so older versions pass no flags.
        int pendingIntentFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
        // make an intent to open MainMapActivity
        Intent intent = new Intent(this, MainMapActivity.class);
        intent.putExtra("walking_service", true);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, pendingIntentFlags);
        Notification notification = new NotificationCompat.Builder(this, "landcalculator")
                .setSmallIcon(R.drawable.ic_my_location)
                .setTicker(contentText)
                .setWhen(System.currentTimeMillis())
                .setContentTitle(getString(R.string.click_to_open_survey))
                .setContentText(contentText)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntent)
                .build();

        // Called from onCreate, so the service is in the foreground before onStartCommand runs.
        startForeground(NOTIFICATION_ID, notification);
    }


    @Override
    public void onCreate() {

        // initialize some objects;
        createNotificationChannel();
        notificationManager = NotificationManagerCompat.from(this);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        binder = new LocalBinder();
        // The notification posted here uses the channel created above, so the channel must be
        // created first.
        startRecordingForeground();
        points = new ArrayList<>();
        database = DatabaseProvider.getDatabase(getApplicationContext());
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // The receivers are built here, registered only in onStartCommand, and unregistered either
        // on stop or in onDestroy.
        stopRecordingReceiver = new StopRecordingReceiver(this);
        resetRecordingReceiver = new ResetRecordingReceiver(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Remove the notification, stop location updates and unregister the receivers.
        notificationManager.cancel(NOTIFICATION_ID);
        locationManager.removeUpdates(this);
        localBroadcastManager.unregisterReceiver(stopRecordingReceiver);
        localBroadcastManager.unregisterReceiver(resetRecordingReceiver);

    }

    @Override
    public void onLocationChanged(Location location) {

        lastLocation = location;

        // Collect some info from the GPS and add it to the current survey table.
        // The survey's row in SURVEY_TABLE is kept up to date (timestamp, name,
        // table name, perimeter), and listeners are told that a new point was found.

        latitude = lastLocation.getLatitude();
        longitude = location.getLongitude();
        bearing = lastLocation.getBearing();
        speed = location.getSpeed();
        LatLng newPoint = new LatLng(latitude, longitude);
        points.add(newPoint);

        // When the start intent carried no names, the values saved in preferences under tableName
        // and surveyName are used.
        if (tableName == null) {
            tableName = preferences.getString("tableName", "none");
        }

        if (surveyName == null) {
            surveyName = preferences.getString("surveyName", "none");
        }


        // Appends one row of three values: the survey name bound to the placeholder, then latitude
        // and longitude written into the SQL text.
        database.execSQL("INSERT INTO " + tableName + " Values(?," + latitude + "," + longitude + ")", new Object[]{surveyName});

        long date = new Date().getTime();
        // Recomputed over all points on every fix, so each update costs time in proportion to the
        // number of points; it is the open path length, with no closing edge.
        perimeter = calculatePerimeter(points);

        ContentValues contentValues = new ContentValues();
        contentValues.put(SURVEY_NAME_COLUMN, surveyName);
        contentValues.put(SURVEY_DATE_COLUMN, date);
        contentValues.put(RELATED_TABLE_COLUMN, tableName);
        contentValues.put(PERIMETER_COLUMN, perimeter);
        // Area stays 0 while recording because the path is not closed yet; only the stop receiver
        // stores a real area.
        contentValues.put(AREA_COLUMN, 0d);
        contentValues.put(ZOOM_COLUMN, 18);

        String whereClause = RELATED_TABLE_COLUMN + "=?";
        String[] whereArgs = {tableName};
        // The summary row is matched by its related table name, so it must already exist;
        // otherwise update changes no rows and inserts nothing.
        database.update(SURVEY_TABLE, contentValues, whereClause, whereArgs);

        broadcastSurveyRecording();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Initialize all of the code that starts or prepares the recording as well as
        // launch GPS updates.

        surveyName = intent.getStringExtra("surveyName");
        tableName = intent.getStringExtra("tableName");
        localBroadcastManager.registerReceiver(stopRecordingReceiver, new IntentFilter("com.torlenex.android.landcalculator.broadcaststoprecording"));
        localBroadcastManager.registerReceiver(resetRecordingReceiver, new IntentFilter("com.torlenex.android.landcalculator.resetrecord"));


        try {
            // A minimum time and distance of zero ask for every GPS fix. A missing location
            // permission raises a SecurityException, which is caught, so the service stays in the
            // foreground without receiving updates.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
        } catch (SecurityException e) {

        }


        // If the system kills the process, the service restarts with the last intent redelivered,
        // so the survey and table name extras come back.
        return START_REDELIVER_INTENT;
    }


    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {

        return binder;
    }


    /**
     * Lets clients bound in the same process reach the running service instance directly.
     */
    public class LocalBinder extends Binder {
        public WalkingSurveyRecordingService getService() {
            return WalkingSurveyRecordingService.this;
        }
    }

    /**
     * Stops GPS updates and unregisters both receivers before finalizing, so no later fix or reset
     * touches the survey. It finalizes only when more than two points exist, and it always stops
     * the service.
     */
    private static class StopRecordingReceiver extends BroadcastReceiver {

        // Listens for the stop recording signal, finalizes the survey data in the database
        // and broadcasts that the recording has been finalized.

        private WalkingSurveyRecordingService service;

        private StopRecordingReceiver(WalkingSurveyRecordingService service) {
            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Toast.makeText(service, context.getString(R.string.finalizing), Toast.LENGTH_LONG).show();
            service.locationManager.removeUpdates(service);
            service.localBroadcastManager.unregisterReceiver(service.stopRecordingReceiver);
            service.localBroadcastManager.unregisterReceiver(service.resetRecordingReceiver);


            // Three points pass this check and two do not; with two or fewer points no finalized
            // broadcast is sent.
            if (service.points != null && service.points.size() > 2) {

                // Close the polygon by repeating the first point and store the
                // final area and perimeter.

                if (service.closeLoop) {

                    // The copy makes the list's first and last entries equal, which calculateArea
                    // requires: points A, B, C become A, B, C, A.
                    LatLng point = service.points.get(0);
                    LatLng atOrigin = new LatLng(point.latitude, point.longitude);
                    service.points.add(atOrigin);
                    if (service.tableName == null) {
                        service.tableName = service.preferences.getString("tableName", "none");
                    }

                    if (service.surveyName == null) {
                        service.surveyName = service.preferences.getString("surveyName", "none");
                    }


                    service.database.execSQL("INSERT INTO " + service.tableName + " Values(?," + point.latitude + "," + point.longitude + ")", new Object[]{service.surveyName});

                    long date = new Date().getTime();
                    // Both values are computed after the closing point is added, so the perimeter
                    // includes the edge back to the start.
                    double area = service.calculateArea(service.points);
                    double perimeter = service.calculatePerimeter(service.points);

                    ContentValues contentValues = new ContentValues();
                    contentValues.put(service.SURVEY_NAME_COLUMN, service.surveyName);
                    contentValues.put(service.SURVEY_DATE_COLUMN, date);
                    contentValues.put(service.RELATED_TABLE_COLUMN, service.tableName);
                    contentValues.put(service.PERIMETER_COLUMN, perimeter);
                    contentValues.put(service.AREA_COLUMN, area);
                    contentValues.put(service.ZOOM_COLUMN, 18);

                    String whereClause = service.RELATED_TABLE_COLUMN + "=?";
                    String[] whereArgs = {service.tableName};
                    service.database.update(service.SURVEY_TABLE, contentValues, whereClause, whereArgs);
                }
                // Tell listeners that the survey has been finalized.
                Intent finalizedIntent = new Intent("com.torlenex.landcalculator.recordingfinalized");
                // Sent for any stop with more than two points, whether or not the loop was closed.
                finalizedIntent.putExtra("surveyName", service.surveyName);
                finalizedIntent.putExtra("tableName", service.tableName);
                LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(finalizedIntent);
            }
            service.stopSelf();

        }
    }

    private static class ResetRecordingReceiver extends BroadcastReceiver {

        // Listens for a reset record recording command.  Clears the survey point list and
        // clears the current survey table.

        private WalkingSurveyRecordingService service;

        private ResetRecordingReceiver(WalkingSurveyRecordingService service) {
            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Clears the in-memory points and the table's rows; the SurveyTable summary keeps its
            // old perimeter until the next fix recomputes it.
            service.points.clear();
            service.database.execSQL("delete from " + service.tableName);
        }
    }

    /**
     * Sums the distances between consecutive points in list order; fewer than two points give 0.
     * For A, B, C the result is d(A,B) + d(B,C), with no C-to-A edge unless A was appended.
     */
    public double calculatePerimeter(ArrayList<LatLng> points) {
        // Sum of the distances between consecutive points.
        double perimeter = 0d;
        if (points.size() > 1) {
            int i = 0;
            do {
                LatLng point1 = points.get(i);
                double lat1 = point1.latitude;
                double long1 = point1.longitude;
                LatLng point2 = points.get(i + 1);
                double lat2 = point2.latitude;
                double long2 = point2.longitude;

                perimeter += Distance.distanceMeters(lat1, long1, lat2, long2);
                i++;
            } while (i < points.size() - 1);
        }
        return perimeter;
    }


    public double calculateArea(ArrayList<LatLng> points) {
        // Calculate the area of the polygon defined by the points; only a closed list
        // of at least three points has an area.
        if (points == null || points.size() < 3) return 0d;
        // LatLng equality compares the exact coordinates, so the last point must be an exact copy
        // of the first, as the stop receiver adds.
        if (!(points.get(0)).equals(points.get(points.size() - 1))) return 0d;
        return PolygonArea.polygonArea(points);

    }

}
