package com.torlenex.android.landcalculator;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;

import org.gavaghan.geodesy.Ellipsoid;
import org.gavaghan.geodesy.GeodeticCalculator;
import org.gavaghan.geodesy.GlobalCoordinates;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.survey.DatabaseProvider;
import app.survey.PurchasePromptSheet;

/** WalkingSurvey: a GPS walk recorded by WalkingSurveyRecordingService, read out live, previewed, stopped, saved. */
@RunWith(RobolectricTestRunner.class)
public class WalkingSurveyTest {

	// A square of 0.001 degrees (about 79 m by 111 m) walked anticlockwise.
	static final double[][] SQUARE = {{45.0, -75.0}, {45.0, -74.999}, {45.001, -74.999}, {45.001, -75.0}};

	Application app;
	/**
	 * This stays null until open() runs, and tearDown tears it down only when it is set.
	 */
	ActivityController<WalkingSurvey> controller;
	WalkingSurvey activity;
	/**
	 * The service is built and created once per test in setUp, and it receives a start command
	 * only in startWalk.
	 */
	ServiceController<WalkingSurveyRecordingService> serviceController;
	WalkingSurveyRecordingService service;
	/**
	 * Only the preview test sets this, and tearDown stops it before the walk screen.
	 */
	ActivityController<Preview> previewController;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// DatabaseProvider keeps a static handle: drop the one a former test opened.
		DatabaseProvider.getDatabase(app).close();
		// Both permissions are granted by default, and single tests deny one to reach the refusal
		// and notification paths.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
		shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// The system creates the service on startForegroundService; binding hands out its binder.
		serviceController = Robolectric.buildService(WalkingSurveyRecordingService.class).create();
		service = serviceController.get();
		// onBind(null) is called directly here, so every bindService for this component gets this
		// service's binder.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, WalkingSurveyRecordingService.class), service.onBind(null));
	}

	@After
	public void tearDown() {
		// LocalBroadcastManager outlives a test: take every receiver off it.
		if (previewController != null) previewController.pause().stop().destroy();
		if (controller != null) controller.pause().stop().destroy();
		serviceController.destroy();
		// Clearing the running-service list keeps the next test from seeing a service as running.
		running(false);
	}

	LocationManager locationManager() {
		return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
	}

	void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	// What ActivityManager reports; WalkingSurvey.isServiceRunning asks it.
	void running(boolean on) {
		ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
		info.service = new ComponentName(app, WalkingSurveyRecordingService.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
				.setServices(on ? Collections.singletonList(info) : new ArrayList<>());
	}

	void open() {
		controller = Robolectric.buildActivity(WalkingSurvey.class).setup();
		activity = controller.get();
		// setup() runs create through resume, and idling then runs what the screen posted to the
		// main looper.
		idle();
	}

	// Taps the record button and names the survey; returns the service intent, if any was started.
	Intent record(String name) {
		activity.findViewById(R.id.record_toggle_button_survey).performClick();
		// The record tap is expected to open the naming dialog directly, so the latest dialog is
		// the name prompt.
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.make_survey_name_edittext)).setText(name);
		d.findViewById(R.id.make_survey_dialog_ok_btn).performClick();
		idle();
		// This returns null when the app refused the name or the start, because then no service
		// was started.
		return shadowOf(app).getNextStartedService();
	}

	// Opens the screen, starts a walk named name and lets the system start and bind the service.
	void startWalk(String name) {
		open();
		Intent started = record(name);
		assertEquals(name, started.getStringExtra("surveyName"));
		// Robolectric does not run the service itself on startForegroundService, so the captured
		// intent is delivered by hand with flags 0 and start id 1.
		serviceController.withIntent(started).startCommand(0, 1);
		// This must follow the start so that isServiceRunning sees the service as running.
		running(true);
		idle();
	}

	void walk(double[]... points) {
		for (double[] p : points) {
			Location l = new Location(LocationManager.GPS_PROVIDER);
			l.setLatitude(p[0]);
			l.setLongitude(p[1]);
			// A speed of 10 m/s is 36.0 km/hr, and 10 × 3600 / 1609.344 ≈ 22.37 mi/hr rounds to
			// 22.4; the readout test expects both numbers.
			l.setSpeed(10f);
			l.setBearing(90.5f);
			l.setTime(System.currentTimeMillis());
			shadowOf(locationManager()).simulateLocation(l);
			// Idling after each fix lets the location update be handled before the next one is
			// sent.
			idle();
		}
	}

	SQLiteDatabase db() {
		return DatabaseProvider.getDatabase(app);
	}

	List<double[]> storedPoints(String table) {
		List<double[]> pts = new ArrayList<>();
		// A table name cannot be a bound parameter, so it is joined into the SQL; with no ORDER
		// BY, the tests rely on rows coming back in insert order.
		try (Cursor c = db().rawQuery("SELECT Lat, Lng FROM " + table, null)) {
			while (c.moveToNext()) pts.add(new double[]{c.getDouble(0), c.getDouble(1)});
		}
		return pts;
	}

	double[] row(String table) {
		try (Cursor c = db().rawQuery("SELECT Perimeter, Area FROM SurveyTable WHERE RelatedTableName = ?", new String[]{table})) {
			// The test fails here when SurveyTable has no row for that point table.
			assertTrue(c.moveToFirst());
			return new double[]{c.getDouble(0), c.getDouble(1)};
		}
	}

	// Length of the path through the points on the WGS84 ellipsoid (Vincenty, another library).
	static double pathLength(double[]... pts) {
		double sum = 0;
		// Only consecutive segments are summed, so the path is open, and passing the first point
		// again at the end closes the loop. Fewer than two points give 0.
		for (int i = 1; i < pts.length; i++) {
			sum += new GeodeticCalculator().calculateGeodeticCurve(Ellipsoid.WGS84,
					new GlobalCoordinates(pts[i - 1][0], pts[i - 1][1]), new GlobalCoordinates(pts[i][0], pts[i][1]))
					.getEllipsoidalDistance();
		}
		return sum;
	}

	static Dialog dialogOf(FragmentActivity a, String tag) {
		DialogFragment f = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
		// A missing fragment fails the test with the tag as the message.
		assertNotNull(tag, f);
		return f.getDialog();
	}

	/**
	 * While recording, the same toggle asks how to stop, so the latest dialog is that choice.
	 */
	Dialog stopDialog() {
		activity.findViewById(R.id.record_toggle_button_survey).performClick();
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void closedWalkStoresLoopPerimeterAndAreaThenOpensTheSurvey() {
		startWalk("WalkA");
		Dialog traffic = dialogOf(activity, "traffic_dlg");
		// 0 is View.VISIBLE, so before any fix arrives the OK button must be hidden.
		assertNotEquals(0, traffic.findViewById(R.id.traffic_dlg_ok_btn).getVisibility());
		walk(SQUARE);
		// Recording has begun: the traffic dialog's OK shows and closes it.
		traffic.findViewById(R.id.traffic_dlg_ok_btn).performClick();
		idle();
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("traffic_dlg"));
		// While still recording, the stored perimeter is the open path through the four fixes,
		// which is three segments.
		assertEquals(pathLength(SQUARE), row("WalkA")[0], 0.01);

		stopDialog().findViewById(R.id.save_walking_survey_exit_btn).performClick();
		idle();
		List<double[]> pts = storedPoints("WalkA");
		// Saving as a closed loop appends the first point, so four fixes become five rows and the
		// last row equals the first.
		assertEquals(5, pts.size());
		assertArrayEquals(SQUARE[0], pts.get(4), 0);
		double[] r = row("WalkA");
		assertEquals(pathLength(SQUARE[0], SQUARE[1], SQUARE[2], SQUARE[3], SQUARE[0]), r[0], 0.01);
		// Area of a latitude/longitude rectangle on the sphere the app uses.
		double radius = 6371009;
		// For these numbers, Δλ = 1.745e-5 rad and sin 45.001° − sin 45° ≈ 1.234e-5, which gives
		// about 8743 m². The 1e-4 relative tolerance then allows under 1 m².
		double area = radius * radius * Math.toRadians(0.001)
				* (Math.sin(Math.toRadians(45.001)) - Math.sin(Math.toRadians(45.0)));
		assertEquals(area, r[1], area * 1e-4);
		// The save must end with the service calling stopSelf.
		assertTrue(shadowOf(service).isStoppedBySelf());
		// The connection told the activity it was bound, so stopping unbinds it.
		assertFalse(shadowOf(app).getUnboundServiceConnections().isEmpty());

		// btn_secondary on the ready dialog opens the saved survey. Both extras carry the survey
		// name because here the name and its point table are the same.
		dialogOf(activity, "SURVEY_READY_DLG").findViewById(R.id.btn_secondary).performClick();
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(ViewSurvey.class.getName(), view.getComponent().getClassName());
		assertEquals("WalkA", view.getStringExtra("surveyName"));
		assertEquals("WalkA", view.getStringExtra("tableName"));
	}

	@Test
	public void stopAsRecordedKeepsTheOpenPathWithNoArea() {
		startWalk("WalkB");
		walk(SQUARE[0], SQUARE[1], SQUARE[2]);
		stopDialog().findViewById(R.id.save_walking_survey_dialog_save_survey_btn).performClick();
		idle();
		assertEquals(3, storedPoints("WalkB").size());
		double[] r = row("WalkB");
		assertEquals(pathLength(SQUARE[0], SQUARE[1], SQUARE[2]), r[0], 0.01);
		// Stopping without closing keeps three fixes and two segments, and an open path has an
		// area of 0.
		assertEquals(0, r[1], 0);
		assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("SURVEY_READY_DLG"));
	}

	@Test
	public void resetAsksThenEmptiesTheWalk() {
		startWalk("WalkC");
		walk(SQUARE[0], SQUARE[1]);
		activity.findViewById(R.id.ws_reset_btn).performClick();
		idle();
		// The reset button only asks, and nothing is deleted until the dialog's positive button is
		// pressed.
		assertEquals(2, storedPoints("WalkC").size());
		((AlertDialog) dialogOf(activity, "RESET_DLG")).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(0, storedPoints("WalkC").size());
		// Reset also clears the service's in-memory points, not only the table.
		assertTrue(service.points.isEmpty());
	}

	@Test
	public void liveReadoutShowsCoordinatesSpeedAndHeadingInBothUnitSystems() {
		startWalk("WalkD");
		walk(new double[]{45.001, -74.999});
		assertEquals("45.001\u00B0", ((TextView) activity.findViewById(R.id.latitude_survey)).getText().toString());
		assertEquals("-74.999\u00B0", ((TextView) activity.findViewById(R.id.longitude_survey)).getText().toString());
		assertEquals("36.0 km/hr", ((TextView) activity.findViewById(R.id.speed_survey)).getText().toString());
		assertEquals("90.5\u00B0", ((TextView) activity.findViewById(R.id.heading_survey)).getText().toString());

		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("unit_pref", "us").putString("coordinate_pref", "degmin").commit();
		// The new units and coordinate format are expected to apply only after a pause and resume,
		// followed by a fresh fix.
		controller.pause().resume();
		walk(new double[]{45.001, -74.999});
		// degmin writes whole degrees, then minutes: 0.001° × 60 gives 0.06, and −74.999° is −74
		// with 0.999 × 60 = 59.94.
		assertEquals("45:0.06", ((TextView) activity.findViewById(R.id.latitude_survey)).getText().toString());
		assertEquals("-74:59.94", ((TextView) activity.findViewById(R.id.longitude_survey)).getText().toString());
		assertEquals("22.4 mi/hr", ((TextView) activity.findViewById(R.id.speed_survey)).getText().toString());
	}

	@Test
	public void startIsRefusedWithoutPermissionForATakenNameAndPastFiveSurveysUnpaid() {
		shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		open();
		activity.findViewById(R.id.record_toggle_button_survey).performClick();
		idle();
		// Without location permission, the tap shows REC_IN_PROG with the permission message
		// instead of the naming dialog.
		TextView message = dialogOf(activity, "REC_IN_PROG").findViewById(android.R.id.message);
		assertEquals(app.getString(R.string.permission_request_message), message.getText().toString());

		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		activity.surveyNameExists("x"); // creates SurveyTable
		db().execSQL("INSERT INTO SurveyTable VALUES(null, 'Home', 0, 'Home', 0, 0, 18)");
		// A name already in SurveyTable is refused before any service starts, so record returns
		// null.
		assertNull(record("Home"));
		TextView error = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
		assertTrue(error.getText().toString().startsWith("Home exists."));
		// Another name for the same point table is refused as well.
		db().execSQL("CREATE TABLE Home (SurveyName TEXT, Lat REAL, Lng REAL)");
		assertNull(record("Ho me"));
		error = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
		assertEquals(app.getString(R.string.name_not_accepted), error.getText().toString());

		// With these five rows the table holds six surveys. The billing stub never reports a
		// purchase, so the tap shows the purchase prompt and starts nothing.
		for (int i = 0; i < 5; i++) db().execSQL("INSERT INTO SurveyTable VALUES(null, 'S" + i + "', 0, 'S" + i + "', 0, 0, 18)");
		activity.findViewById(R.id.record_toggle_button_survey).performClick();
		idle();
		assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(PurchasePromptSheet.TAG));
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void previewDrawsTheRecordedRouteAndItsDistance() throws Exception {
		startWalk("WalkE");
		walk(SQUARE[0], SQUARE[1], SQUARE[2]);
		activity.findViewById(R.id.ws_preview_btn).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Preview.class.getName(), intent.getComponent().getClassName());
		// The walk screen is paused as the preview opens over it, while the service keeps
		// recording.
		controller.pause();
		previewController = Robolectric.buildActivity(Preview.class, intent).setup();
		Preview preview = previewController.get();
		idle();
		// This fourth fix arrives while the preview is open, and it must still reach the preview's
		// route.
		walk(SQUARE[3]);
		GoogleMap[] map = new GoogleMap[1];
		((SupportMapFragment) preview.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(g -> map[0] = g);
		idle();
		List<Polyline> lines = StandInMap.onMap(map[0], "polylines");
		assertEquals(1, lines.size());
		List<LatLng> route = lines.get(0).getPoints();
		assertEquals(4, route.size());
		for (int i = 0; i < 4; i++) assertEquals(new LatLng(SQUARE[i][0], SQUARE[i][1]), route.get(i));
		// The length is rounded to whole metres and then shown in km: about 79 + 111 + 79 ≈ 269 m
		// reads as 0.269 km.
		double km = Math.round(pathLength(SQUARE)) / 1000.0;
		assertEquals("Distance: " + km + " km", ((TextView) preview.findViewById(R.id.distance)).getText().toString());
	}

	@Test
	public void gpsOffOffersSettingsAndLeavesIfStillOffAndNotificationsAreAskedFor() {
		// Notification permission is denied, so the screen shows NOTIF_DLG on open, and GPS off
		// adds ENABLE_GPS_DLG.
		shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
		shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		open();
		dialogOf(activity, "NOTIF_DLG").findViewById(R.id.btn_secondary).performClick();
		assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

		dialogOf(activity, "ENABLE_GPS_DLG").findViewById(R.id.btn_secondary).performClick();
		Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
		assertFalse(activity.isFinishing());
		// A cancelled return with GPS still disabled must finish the screen, which stays open
		// until then.
		shadowOf(activity).receiveResult(settings, android.app.Activity.RESULT_CANCELED, null);
		assertTrue(activity.isFinishing());
	}
}
