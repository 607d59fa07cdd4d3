/*
 * Exercises MainMapActivity by dispatching touches at the screen positions of chosen coordinates,
 * pressing its buttons and menu items, and reading its fields and the survey database. setUp
 * closes the DatabaseProvider handle and then fetches it again into db for the queries. open()
 * idles until the map is ready and zooms onto (1, 1), so every test measures the same square
 * around that point. FoundAddresses replaces Geocoder's name lookup for the whole class, answering
 * from a static list. Helpers idle the main looper after each action so that dialogs, toasts and
 * results exist before they are checked.
 */
package com.torlenex.android.landcalculator;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.survey.DatabaseProvider;

/** The main map: measuring, saving, address search, layers, tracing, the menu and the interstitial. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainMapTest.FoundAddresses.class)
public class MainMapTest {

	// A square of 20 m sides around (1, 1): degrees per metre there, north and east (WGS84).
	static final double N = 1 / 110574.6, E = 1 / 111303.7;
	/**
	 * N and E are degrees per metre at (1, 1). Each corner sits 10 m from the centre, about
	 * 9.04e-5°, giving sides of 20 m.
	 */
	static final LatLng[] SQUARE = {new LatLng(1 - 10 * N, 1 - 10 * E), new LatLng(1 + 10 * N, 1 - 10 * E),
			new LatLng(1 + 10 * N, 1 + 10 * E), new LatLng(1 - 10 * N, 1 + 10 * E)};

	Application app;
	SQLiteDatabase db;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// DatabaseProvider keeps a static handle: drop the one a former test opened.
		DatabaseProvider.getDatabase(app).close();
		// The handle fetched after the close, shared by count() and the direct queries in the
		// tests.
		db = DatabaseProvider.getDatabase(app);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static MainMapActivity open() {
		MainMapActivity a = Robolectric.buildActivity(MainMapActivity.class).setup().get();
		idle();
		// Zoom 21 is about 0.075 m per pixel at the equator, so 20 m spans roughly 268 pixels and
		// each corner falls on its own pixel.
		a.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(1, 1), 21));
		return a;
	}

	static View mapView(MainMapActivity a) {
		return ((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.mainMapFragment)).getView();
	}

	/**
	 * Each event has the same down and event time, with no meta state.
	 */
	static void touch(View v, int action, Point p) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, p.x, p.y, 0));
	}

	/**
	 * Each coordinate becomes a down and an up at the same projected pixel, in the order given.
	 */
	static void tap(MainMapActivity a, LatLng... points) {
		for (LatLng p : points) {
			Point s = a.googleMap.getProjection().toScreenLocation(p);
			touch(mapView(a), MotionEvent.ACTION_DOWN, s);
			touch(mapView(a), MotionEvent.ACTION_UP, s);
		}
	}

	static String label(Activity a) {
		return ((TextView) a.findViewById(R.id.perimeterLabel)).getText().toString();
	}

	/**
	 * May return an older dialog if the click showed nothing new.
	 */
	static Dialog click(Activity a, int id) {
		a.findViewById(id).performClick();
		idle();
		return ShadowDialog.getLatestDialog();
	}

	// Taps the points, presses save and inserts the name; gives the dialog that follows, if any.
	static Dialog save(MainMapActivity a, String name, LatLng... points) {
		tap(a, points);
		Dialog nameDialog = click(a, R.id.saveButton);
		// While the name dialog is up, the unlock control is visible.
		assertEquals(View.VISIBLE, a.findViewById(R.id.unlockButton).getVisibility());
		((EditText) nameDialog.findViewById(R.id.surveyName)).setText(name);
		nameDialog.findViewById(R.id.insertSurvey).performClick();
		idle();
		// null means nothing newer than the name dialog appeared, so the survey saved at once.
		// Otherwise the result is the close dialog or a refusal.
		return ShadowDialog.getLatestDialog() == nameDialog ? null : ShadowDialog.getLatestDialog();
	}

	int count(String sql, String... args) {
		Cursor c = db.rawQuery(sql, args);
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void tappedSquareGivesPerimeterThenAreaInChosenUnits() {
		MainMapActivity a = open();
		tap(a, SQUARE);
		assertEquals(4, a.points.size());
		assertTrue(a.polygonOpen);
		// Three 20 m sides while open make 60 m, checked to 0.3 m.
		assertEquals(60, a.perimeterMeters, 0.3); // three sides while open
		assertTrue(label(a), label(a).startsWith("Perimeter = 60.") && !label(a).contains("Area"));

		click(a, R.id.closeButton);
		assertFalse(a.polygonOpen);
		// Closing appends the first point again, giving 5 points, an 80 m perimeter and 400 m².
		assertEquals(5, a.points.size());
		assertEquals(a.points.get(0), a.points.get(4));
		assertEquals(80, a.perimeterMeters, 0.3);
		assertEquals(400, a.areaSquareMeters, 4);
		assertTrue(label(a), label(a).contains("\nArea = 4") && label(a).endsWith(" m\u00B2"));

		// The units dialog opens from the label; feet and square feet.
		Dialog units = click(a, R.id.perimeterLabel);
		// Choosing radioFour stores 4 under perim_area. 80 m / 0.3048 ≈ 262.5 ft, and 400 m² ×
		// 10.7639 ≈ 4306 ft².
		units.findViewById(R.id.radioFour).performClick();
		assertEquals(4, PreferenceManager.getDefaultSharedPreferences(app).getInt("perim_area", 0));
		assertTrue(label(a), label(a).startsWith("Perimeter = 262.") && label(a).endsWith(" ft\u00B2"));
		assertEquals(4305, a.areaSquareMeters * 10.7639, 45);

		// A tap after closing starts a new survey.
		tap(a, new LatLng(1, 1));
		// A tap after closing starts a new survey with one point and zero perimeter.
		assertEquals(1, a.points.size());
		assertTrue(a.polygonOpen);
		assertEquals(0, a.perimeterMeters, 0);
	}

	@Test
	public void openPolygonIsSavedThroughEitherButtonOfTheCloseDialog() {
		// Each pass builds a fresh activity; closePoly closes the polygon and addAnotherPoint
		// leaves it open.
		for (int button : new int[]{R.id.closePoly, R.id.addAnotherPoint}) {
			MainMapActivity a = open();
			String name = button == R.id.closePoly ? "North field" : "South field";
			// Three points are enough for the close dialog to follow the name dialog.
			Dialog closeDialog = save(a, name, SQUARE[0], SQUARE[1], SQUARE[2]);
			assertNotNull(closeDialog);
			// The unlock control is hidden while the close dialog shows.
			assertEquals(View.GONE, a.findViewById(R.id.unlockButton).getVisibility());
			closeDialog.findViewById(button).performClick();
			idle();
			assertFalse(closeDialog.isShowing());
			assertEquals(name + " is saved!", ShadowToast.getTextOfLatestToast());

			boolean closed = button == R.id.closePoly;
			// The expected point table is the name with spaces removed, e.g. "North field" becomes
			// "Northfield".
			String table = name.replace(" ", "");
			Cursor c = db.rawQuery("SELECT RelatedTableName, Perimeter, Area FROM SurveyTable WHERE SurveyName = ?", new String[]{name});
			assertTrue(c.moveToFirst());
			assertEquals(table, c.getString(0));
			// Closed, the path runs 20 + 20 m, then the diagonal back, 20√2 ≈ 28.3 m, for about
			// 68.3 m, and the area is half the square, 200 m². Open, it is 40 m with zero area.
			assertEquals(closed ? 40 + 20 * Math.sqrt(2) : 40, c.getDouble(1), 0.3);
			assertEquals(closed ? 200 : 0, c.getDouble(2), 3);
			c.close();
			c = db.rawQuery("SELECT SurveyName, Lat, Lng FROM " + table, null);
			// A closed survey stores four rows with the first point repeated; an open one stores
			// three.
			assertEquals(closed ? 4 : 3, c.getCount());
			c.moveToLast();
			assertEquals(name, c.getString(0));
			assertEquals(closed ? a.points.get(0) : a.points.get(2), new LatLng(c.getDouble(1), c.getDouble(2)));
			c.close();
			assertEquals(!closed, a.polygonOpen);
		}
	}

	@Test
	public void shortSurveyIsSavedAtOnceAndItsNameThenRefused() {
		MainMapActivity a = open();
		// Two points are saved at once, so no dialog follows the name.
		assertNull(save(a, "Fence", SQUARE[0], SQUARE[1]));
		assertEquals(1, count("SELECT * FROM SurveyTable WHERE SurveyName = ?", "Fence"));
		assertEquals(2, count("SELECT * FROM Fence"));

		// A third point is added and the same name is tried again; the survey table and Fence stay
		// unchanged.
		Dialog refusal = save(a, "Fence", SQUARE[2]);
		assertNotNull(refusal);
		assertEquals("Fence exists.  Select another name.",
				((TextView) refusal.findViewById(android.R.id.message)).getText().toString());
		assertEquals(1, count("SELECT * FROM SurveyTable"));
		assertEquals(2, count("SELECT * FROM Fence"));

		// The name dialog left by the refusal is dismissed: the unlock control frees the map.
		ShadowDialog.getShownDialogs().forEach(Dialog::dismiss);
		// The map stays locked after the refusal, so this tap adds nothing; after unlock, the same
		// tap adds the fourth point.
		tap(a, SQUARE[3]);
		assertEquals(3, a.points.size());
		click(a, R.id.unlockButton);
		tap(a, SQUARE[3]);
		assertEquals(4, a.points.size());

		// A name that makes the same point table is refused as well.
		Dialog clash = save(a, "Fen ce");
		assertEquals(a.getString(R.string.sql_err_dlg_msg), ((TextView) clash.findViewById(android.R.id.message)).getText().toString());
		assertEquals(2, count("SELECT * FROM Fence"));
	}

	// ShadowGeocoder (4.18.1) serves only the listener form of getFromLocationName; AddressSearch calls
	// the synchronous one, so this shadow answers it.
	@Implements(Geocoder.class)
	public static class FoundAddresses {
		/**
		 * Both statics live for the whole run; found is the same list on every lookup, and query
		 * holds the last name asked for.
		 */
		static List<Address> found = new ArrayList<>();
		static String query;

		@Implementation
		protected static boolean isPresent() {
			return true;
		}

		@Implementation
		protected List<Address> getFromLocationName(String name, int max) {
			query = name;
			return found;
		}
	}

	@Test
	public void foundAddressMovesTheCameraAndSetsTheMarker() {
		// AsyncTask work then runs inline on the calling thread, so idle() is enough for the
		// search to finish.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		MainMapActivity a = open();
		EditText search = a.findViewById(R.id.searchText);
		search.setText("Nowhere at all");
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		idle();
		// An empty result gives a toast and sets no marker.
		assertEquals("No matching address found.", ShadowToast.getTextOfLatestToast());
		assertNull(a.currentMarker);

		Address address = new Address(Locale.US);
		address.setAddressLine(0, "1 Main Street, Ottawa");
		address.setLatitude(45.42);
		address.setLongitude(-75.69);
		FoundAddresses.found.add(address);
		search.setText("1 Main Street");
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		idle();
		assertEquals("1 Main Street", FoundAddresses.query);
		assertEquals(new LatLng(45.42, -75.69), a.googleMap.getCameraPosition().target);
		// A found address moves the camera to zoom 16 and sets the marker with its first address
		// line as title.
		assertEquals(16, a.googleMap.getCameraPosition().zoom, 0);
		assertEquals("1 Main Street, Ottawa", a.currentMarker.getTitle());
		assertEquals(new LatLng(45.42, -75.69), a.currentMarker.getPosition());
	}

	@Test
	public void layerChoiceSetsTheMapTypeAndTheSavedTypeIsApplied() {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("map_type", 6).commit();
		MainMapActivity a = open();
		// Stored type 6 shows as a tile layer: the map type is NONE and the tile credit appears.
		assertEquals(GoogleMap.MAP_TYPE_NONE, a.googleMap.getMapType()); // a tile layer
		assertEquals("© OpenStreetMap contributors", ((TextView) a.findViewById(R.id.attribution)).getText().toString());

		click(a, R.id.layersButton);
		DialogFragment sheet = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(MapBottomSheetFragment.TAG);
		// The emergency-mode row of the layer sheet is hidden.
		assertEquals(View.GONE, sheet.getView().findViewById(R.id.emergency_mode).getVisibility());
		sheet.getView().findViewById(R.id.map_layer_terrain).performClick();
		idle();
		assertEquals(GoogleMap.MAP_TYPE_TERRAIN, a.googleMap.getMapType());
		// Terrain is stored as 3, the value of MAP_TYPE_TERRAIN; its attribution is cleared and
		// the sheet closes.
		assertEquals(3, PreferenceManager.getDefaultSharedPreferences(app).getInt("map_type", 0));
		assertEquals("", ((TextView) a.findViewById(R.id.attribution)).getText().toString());
		assertNull(a.getSupportFragmentManager().findFragmentByTag(MapBottomSheetFragment.TAG));

		// A freshly opened activity applies the stored type.
		assertEquals(GoogleMap.MAP_TYPE_TERRAIN, open().googleMap.getMapType());
	}

	@Test
	public void tracedLineBecomesSurveyPoints() {
		MainMapActivity a = open();
		// Tracing mode shows the overlay, which receives the touches in place of the map.
		click(a, R.id.traceButton);
		View overlay = a.findViewById(R.id.dummyView);
		assertTrue(a.drawingEnabled);
		assertEquals(View.VISIBLE, overlay.getVisibility());
		Point[] trace = {new Point(60, 100), new Point(90, 130), new Point(120, 100)};
		touch(overlay, MotionEvent.ACTION_DOWN, trace[0]);
		touch(overlay, MotionEvent.ACTION_MOVE, trace[1]);
		// Down and move collect a two-pixel screen path; no survey points exist until the finger
		// lifts.
		assertEquals(2, a.screenPaths.get(0).size());
		assertTrue(a.points.isEmpty());
		touch(overlay, MotionEvent.ACTION_UP, trace[2]);
		assertEquals(3, a.points.size());
		for (int i = 0; i < 3; i++) {
			// On lift, each path pixel is converted through the projection into a survey point, in
			// order.
			assertEquals(a.googleMap.getProjection().fromScreenLocation(trace[i]), a.points.get(i));
		}
		// A second press leaves tracing mode, hides the overlay and clears the paths.
		click(a, R.id.traceButton);
		assertEquals(View.GONE, overlay.getVisibility());
		assertTrue(a.screenPaths.isEmpty());
	}

	static Class<?> classOf(Intent i) {
		try {
			return Class.forName(i.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void menuOpensEveryScreen() {
		MainMapActivity a = open();
		int[] items = {R.id.menu_surveys, R.id.menu_enter_coordinates, R.id.menu_walking_survey, R.id.menu_direct,
				R.id.menu_unit_conversions, R.id.menu_settings, R.id.menu_about, R.id.menu_single_point, R.id.menu_distance_to_line};
		Class<?>[] screens = {SurveyList.class, EnterSurveyCoordinates.class, WalkingSurvey.class, DirectII.class,
				UnitConversions.class, AppPreferencesActivity.class, About.class, SinglePointInput.class, MapSetLinePoints.class};
		// Each menu item must report handled. getNextStartedActivity removes the intent it
		// returns, so each pass sees only its own screen.
		for (int i = 0; i < items.length; i++) {
			assertTrue(shadowOf(a).clickMenuItem(items[i]));
			Intent started = shadowOf(a).getNextStartedActivity();
			assertEquals(screens[i], classOf(started));
		}

		// SinglePointInput's pair becomes a point.
		Intent pointRequest = new Intent(a, SinglePointInput.class);
		// A result with code 5053 carrying coordinate_pair adds that pair as the first point.
		shadowOf(a).receiveResult(pointRequest, 5053, new Intent().putExtra("coordinate_pair", new double[]{1.5, 2.5}));
		assertEquals(new LatLng(1.5, 2.5), a.points.get(0));

		// Distance to a line: the line's end points go to the pin picker, then all six to the result.
		shadowOf(a).receiveResult(new Intent(a, MapSetLinePoints.class), 89021,
				new Intent().putExtra("endpoints", new double[]{1, 2, 3, 4}));
		Intent pin = shadowOf(a).getNextStartedActivity();
		assertEquals(MapSetPinPoint.class, classOf(pin));
		assertArrayEquals(new double[]{1, 2, 3, 4}, pin.getDoubleArrayExtra("line_coordinates"), 0);
		shadowOf(a).receiveResult(pin, 5053, new Intent().putExtra("coordinate_pair", new double[]{5, 6}));
		Intent result = shadowOf(a).getNextStartedActivity();
		assertEquals(MapShortestDistanceToLine.class, classOf(result));
		assertArrayEquals(new double[]{1, 2, 3, 4, 5, 6}, result.getDoubleArrayExtra("coordinates"), 0);

		// The walking survey's notification opens WalkingSurvey.
		Activity fromNotification = Robolectric.buildActivity(MainMapActivity.class,
				new Intent(app, MainMapActivity.class).putExtra("walking_service", true)).setup().get();
		assertEquals(WalkingSurvey.class, classOf(shadowOf(fromNotification).getNextStartedActivity()));
	}

	static class CountingInterstitial extends InterstitialAd {
		/**
		 * Counts show() calls instead of displaying anything.
		 */
		int shown;

		@Override
		public void show(Activity activity) {
			shown++;
		}
	}

	@Test
	public void interstitialIsShownWhenDueUnlessPurchased() {
		for (boolean purchased : new boolean[]{false, true}) {
			// Mode 0 is MODE_PRIVATE.
			app.getSharedPreferences("purchase_pref", 0).edit().putBoolean("appIsPurchased", purchased).commit();
			// With last_interstitial removed, no earlier showing time is stored.
			PreferenceManager.getDefaultSharedPreferences(app).edit().remove("last_interstitial").commit();
			ActivityController<MainMapActivity> c = Robolectric.buildActivity(MainMapActivity.class).setup();
			CountingInterstitial ad = new CountingInterstitial();
			// The counter is swapped in after setup, so the pause and resume that follow drive the
			// showing path.
			c.get().interstitialAd = ad;
			c.pause().resume();
			idle();
			// Shown once when unpaid, and not at all when purchased.
			assertEquals(purchased ? 0 : 1, ad.shown);
		}
	}
}
