/*
 * Drives the saved-surveys screens end to end under Robolectric. Each test writes SurveyTable rows
 * and one point table per survey into the database that DatabaseProvider hands out, opens
 * SurveyList, and then taps rows, dialogs and menu items as a user would. The helpers share the
 * open database and the current SurveyList through fields, so setUp must run first and openList
 * must run before any helper that looks up rows or fragments. After each tap the main looper is
 * idled so that posted dialogs, fragment transactions and list refreshes land before the
 * assertions read them. ViewSurvey is built from the exact intent the list starts.
 */
package com.torlenex.android.landcalculator;

import static org.junit.Assert.*;
import static com.torlenex.android.landcalculator.StandInMap.get;
import static com.torlenex.android.landcalculator.StandInMap.onMap;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.UrlTileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.survey.DatabaseProvider;
import app.survey.PurchasePromptSheet;

/** Saved surveys: the list, its survey dialog (view, rename, delete, Google Earth) and ViewSurvey. */
@RunWith(RobolectricTestRunner.class)
public class SavedSurveysTest {

	// A closed square (last point repeats the first) and an open path.
	static final double[][] SQUARE = {{45.1, -75.2}, {45.1, -75.1}, {45.2, -75.1}, {45.2, -75.2}, {45.1, -75.2}};
	static final double[][] PATH = {{10, 20}, {10.5, 20}, {11, 20.5}};

	Application app;
	SQLiteDatabase db;
	/**
	 * The SurveyList under test, set by openList. row, surveyDialog and fragmentDialog read it and
	 * throw NullPointerException if it is unset.
	 */
	SurveyList list;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// DatabaseProvider keeps a static handle: drop the one a former test opened.
		DatabaseProvider.getDatabase(app).close();
		db = DatabaseProvider.getDatabase(app);
		// IF NOT EXISTS lets the statement run whether or not the table is already there. The
		// columns are the ones insert fills, and Id comes from AUTOINCREMENT.
		db.execSQL("CREATE TABLE IF NOT EXISTS SurveyTable(Id INTEGER PRIMARY KEY AUTOINCREMENT, SurveyName TEXT, SurveyDate REAL, RelatedTableName TEXT, Perimeter REAL, Area REAL, Zoom INTEGER)");
	}

	/**
	 * Stores one survey as the app lays it out: a SurveyTable row that names its point table in
	 * RelatedTableName, plus that table with one (SurveyName, Lat, Lng) row per point. The table
	 * name is joined into the SQL unquoted, so it must be a plain identifier that does not already
	 * exist, or CREATE TABLE throws. Every survey gets the same date and zoom.
	 */
	void insert(String name, String table, double perimeter, double area, double[][] pts) {
		db.execSQL("INSERT INTO SurveyTable(SurveyName, SurveyDate, RelatedTableName, Perimeter, Area, Zoom) VALUES (?, ?, ?, ?, ?, ?)",
				new Object[]{name, 1700000000000L, table, perimeter, area, 14});
		db.execSQL("CREATE TABLE " + table + " (SurveyName TEXT, Lat REAL, Lng REAL)");
		for (double[] p : pts) {
			db.execSQL("INSERT INTO " + table + " VALUES (?, ?, ?)", new Object[]{name, p[0], p[1]});
		}
	}

	/**
	 * Alpha is the closed square with a nonzero area. Beta is the open path with area 0, which
	 * both the list and ViewSurvey are expected to hide.
	 */
	void insertBoth() {
		insert("Alpha", "Alpha", 1234.567, 98765.4321, SQUARE);
		insert("Beta", "Beta", 500, 0, PATH);
	}

	static void idle() {
		// Runs every task queued on the main looper, so dialogs, fragment transactions and list
		// refreshes posted by a tap take effect before the test reads them.
		shadowOf(Looper.getMainLooper()).idle();
	}

	SurveyList openList() {
		// setup() takes the activity through create, start, resume and visible. The extra idle
		// flushes anything it posted while starting.
		list = Robolectric.buildActivity(SurveyList.class).setup().get();
		idle();
		return list;
	}

	/** The list row that names a survey (null if none). */
	View row(String name) {
		ListView lv = list.findViewById(android.R.id.list);
		// A ListView creates child views only during layout, so it is measured and laid out at a
		// fixed 1080x1920 first. Without this, getChildCount stays 0 and every lookup returns
		// null. Only rows that fit on that screen can be found.
		lv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		lv.layout(0, 0, 1080, 1920);
		for (int i = 0; i < lv.getChildCount(); i++) {
			TextView t = lv.getChildAt(i).findViewById(R.id.list_row_item);
			// Rows without a list_row_item text are skipped. contentEquals compares with the
			// CharSequence directly.
			if (t != null && name.contentEquals(t.getText())) return lv.getChildAt(i);
		}
		return null;
	}

	static String text(View row, int id) {
		TextView t = row.findViewById(id);
		// A hidden field reads as null rather than as its stale text. Beta's area field is checked
		// this way.
		return t.getVisibility() == View.VISIBLE ? t.getText().toString() : null;
	}

	/** Taps a survey's row; returns its survey dialog. */
	Dialog surveyDialog(String name) {
		View row = row(name);
		ListView lv = list.findViewById(android.R.id.list);
		// performItemClick with the row's own position fires the list's item click listener, just
		// as a tap would.
		lv.performItemClick(row, lv.getPositionForView(row), 0);
		idle();
		Dialog d = fragmentDialog("svy_list_dialog");
		// The title check proves the dialog found by tag belongs to the tapped survey and is not
		// one left from an earlier tap.
		assertEquals(name, ((TextView) d.findViewById(R.id.title)).getText().toString());
		return d;
	}

	Dialog fragmentDialog(String tag) {
		// If no fragment with that tag is attached, this throws NullPointerException. The test
		// then shows an error instead of a failed assertion.
		return ((DialogFragment) list.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
	}

	void click(Dialog d, int id) {
		d.findViewById(id).performClick();
		idle();
	}

	/**
	 * which is one of the DialogInterface.BUTTON_* constants. A dialog that is not an AppCompat
	 * AlertDialog fails the cast.
	 */
	static void press(Dialog d, int which) {
		((AlertDialog) d).getButton(which).performClick();
		idle();
	}

	List<String> surveys() {
		List<String> names = new ArrayList<>();
		// Each survey becomes name/table:points, ordered by name. One list comparison then checks
		// the catalog rows, the table each row names, and that table's size. For example, Alpha
		// gives "Alpha/Alpha:5", and a row whose table is gone shows ":-1".
		Cursor c = db.rawQuery("SELECT SurveyName, RelatedTableName FROM SurveyTable ORDER BY SurveyName", null);
		while (c.moveToNext()) names.add(c.getString(0) + "/" + c.getString(1) + ":" + rows(c.getString(1)));
		c.close();
		return names;
	}

	/** Points in a table, -1 if there is no such table. */
	int rows(String table) {
		// sqlite_master is checked first because selecting from a missing table would throw
		// instead of returning zero rows.
		Cursor t = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?", new String[]{table});
		boolean exists = t.moveToFirst();
		t.close();
		if (!exists) return -1;
		Cursor c = db.rawQuery("SELECT * FROM " + table, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	static String started(android.app.Activity a) {
		// Pops the next started intent. An explicit intent is named by its component class; an
		// implicit one, such as a store link, by its action and data. When nothing was started
		// this throws NullPointerException.
		Intent i = shadowOf(a).getNextStartedActivity();
		return i.getComponent() != null ? i.getComponent().getClassName() : i.getAction() + " " + i.getDataString();
	}

	@Test
	public void listShowsSurveysInChosenUnitsAndItsMenuOpensOtherScreens() {
		insertBoth();
		openList();
		View alpha = row("Alpha"), beta = row("Beta");
		// 1234.567 m is shown rounded to two decimals (1234.57) and 98765.4321 m² to three
		// (98765.432). Beta's zero area leaves its area field hidden.
		assertTrue(text(alpha, R.id.date_view).startsWith("Date: "));
		assertEquals("Perimeter: 1234.57 m", text(alpha, R.id.perimeter_view));
		assertEquals("Area: 98765.432 m\u00B2", text(alpha, R.id.area_view));
		assertEquals("Perimeter: 500.0 m", text(beta, R.id.perimeter_view));
		assertNull(text(beta, R.id.area_view));

		// Units menu: feet and acres.
		shadowOf(list).clickMenuItem(R.id.menu_item_limit_save);
		idle();
		// radioThree stores 3 under perim_area, and the rows redraw in feet and acres. For
		// example, 1234.567 m x 3.28084 = 4050.4 ft and 500 m = 1640.4 ft, while acres are shown
		// to five decimals.
		click(fragmentDialog("UnitsSelectorDialogFragment"), R.id.radioThree);
		assertEquals(3, PreferenceManager.getDefaultSharedPreferences(app).getInt("perim_area", 0));
		assertEquals("Perimeter: 4050.4 ft", text(row("Alpha"), R.id.perimeter_view));
		assertEquals("Area: 24.40543 acre", text(row("Alpha"), R.id.area_view));
		assertEquals("Perimeter: 1640.4 ft", text(row("Beta"), R.id.perimeter_view));

		// The other two menu items only start activities, and started pops each one in turn.
		shadowOf(list).clickMenuItem(R.id.menu_item_more_options);
		assertEquals(AppPreferencesActivity.class.getName(), started(list));
		shadowOf(list).clickMenuItem(R.id.backup_restore_id);
		assertEquals(BackupRestore.class.getName(), started(list));
	}

	@Test
	public void emptyTableOpensNoSurveysAndFinishes() {
		openList();
		// SurveyTable exists but has no rows, so the list hands off to NoSurveys and finishes
		// itself. NoSurveys is then built only to check that it starts.
		assertEquals(NoSurveys.class.getName(), started(list));
		assertTrue(list.isFinishing());
		Robolectric.buildActivity(NoSurveys.class).setup();
	}

	@Test
	public void renameMovesRowAndTableAndRefusesTakenNames() {
		insertBoth();
		openList();
		click(surveyDialog("Alpha"), R.id.edit_name);
		Dialog rename = fragmentDialog("edit_name_dlg");
		assertEquals("Alpha", ((EditText) rename.findViewById(R.id.etSurveyName)).getText().toString());
		((EditText) rename.findViewById(R.id.etSurveyName)).setText("North lot (2)");
		click(rename, R.id.ok_button);
		assertFalse(rename.isShowing());
		assertEquals(List.of("Beta/Beta:3", "North lot _2_/Northlot_2_:5"), surveys());
		assertEquals(-1, rows("Alpha"));
		assertNotNull(row("North lot _2_"));

		// A taken survey name, and a new name whose table name is taken, are both refused.
		String[] taken = {"Beta", "Be ta"};
		for (String name : taken) {
			click(surveyDialog("North lot _2_"), R.id.edit_name);
			rename = fragmentDialog("edit_name_dlg");
			((EditText) rename.findViewById(R.id.etSurveyName)).setText(name);
			click(rename, R.id.ok_button);
			Dialog refused = ShadowDialog.getLatestDialog();
			assertEquals(name + " " + list.getString(R.string.already_exists),
					((TextView) refused.findViewById(android.R.id.message)).getText().toString());
			press(refused, DialogInterface.BUTTON_POSITIVE);
			// After a refusal the rename dialog stays open for another try. It is dismissed by
			// hand so the next round starts from a fresh survey dialog.
			assertTrue(rename.isShowing());
			rename.dismiss();
			idle();
		}
		assertEquals(List.of("Beta/Beta:3", "North lot _2_/Northlot_2_:5"), surveys());
	}

	@Test
	public void deleteAsksFirstAndIsRefusedWhileWalkingSurveyRecords() {
		insertBoth();
		openList();
		click(surveyDialog("Beta"), R.id.delete);
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertEquals("Do you want to delete Beta?", ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
		// Cancelling leaves both surveys in place.
		press(confirm, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(2, surveys().size());

		click(surveyDialog("Beta"), R.id.delete);
		press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(List.of("Alpha/Alpha:5"), surveys());
		assertEquals(-1, rows("Beta"));
		assertNull(row("Beta"));
		assertNotNull(row("Alpha"));

		// A recording walking survey: deletion is refused.
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		// The refusal depends only on ActivityManager reporting a running
		// WalkingSurveyRecordingService, and the shadow's service list fakes that.
		running.service = new ComponentName(app, WalkingSurveyRecordingService.class);
		shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running));
		click(surveyDialog("Alpha"), R.id.delete);
		Dialog refused = ShadowDialog.getLatestDialog();
		assertEquals(list.getString(R.string.survey_delete_fail_msg), ((TextView) refused.findViewById(android.R.id.message)).getText().toString());
		press(refused, DialogInterface.BUTTON_POSITIVE);
		// Acknowledging the refusal closes it and deletes nothing.
		assertFalse(refused.isShowing());
		assertEquals(List.of("Alpha/Alpha:5"), surveys());

		// Deleting the last survey leads to NoSurveys.
		shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.emptyList());
		click(surveyDialog("Alpha"), R.id.delete);
		press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(-1, rows("Alpha"));
		assertEquals(NoSurveys.class.getName(), started(list));
	}

	@Test
	public void googleEarthExportNeedsPurchaseThenEarthThenWritesKml() throws Exception {
		insertBoth();
		openList();
		click(surveyDialog("Alpha"), R.id.export_to_google_earth);
		// While unpaid, the export shows the purchase sheet instead of acting.
		assertNotNull(list.getSupportFragmentManager().findFragmentByTag(PurchasePromptSheet.TAG));

		// Paid, no Google Earth: the store page is offered.
		app.getSharedPreferences("purchase_pref", Context.MODE_PRIVATE).edit().putBoolean("appIsPurchased", true).commit();
		click(surveyDialog("Alpha"), R.id.export_to_google_earth);
		Dialog offer = ShadowDialog.getLatestDialog();
		assertEquals(list.getString(R.string.goog_earth_dsp), ((TextView) offer.findViewById(android.R.id.message)).getText().toString());
		press(offer, DialogInterface.BUTTON_POSITIVE);
		assertEquals("android.intent.action.VIEW https://play.google.com/store/apps/details?id=com.google.earth", started(list));

		// Paid, Google Earth present: google_earth.kml is written and handed to Earth.
		PackageInfo earth = new PackageInfo();
		earth.packageName = "com.google.earth";
		earth.applicationInfo = new ApplicationInfo();
		earth.applicationInfo.packageName = earth.packageName;
		shadowOf(app.getPackageManager()).installPackage(earth);
		// Mounted storage lets the file be written. Running AsyncTask work inline makes the export
		// finish within the click, before the file is read.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		click(surveyDialog("Alpha"), R.id.export_to_google_earth);
		File kml = new File(Environment.getExternalStorageDirectory(), "Documents/Land_Calculator/Exported_Work/google_earth.kml");
		String written = new String(Files.readAllBytes(kml.toPath()), "UTF-8");
		for (double[] p : SQUARE) {
			// KML orders coordinates as longitude,latitude,altitude, so each square point must
			// appear as lng,lat,0.
			assertTrue(p[1] + "," + p[0], written.contains(p[1] + "," + p[0] + ",0"));
		}
		// Only the chosen survey is exported.
		assertFalse(written.contains("Beta"));
		Intent view = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("com.google.earth", view.getPackage());
		assertEquals("application/vnd.google-earth.kml+xml", view.getType());
		// The file is shared through the app's FileProvider content URI rather than a file path,
		// with Earth named as the target package.
		assertEquals("content://com.torlenex.android.landcalculator.fileprovider/external_files/Documents/Land_Calculator/Exported_Work/google_earth.kml",
				view.getDataString());
	}

	/** Opens a survey from the list's dialog, as the user does. */
	ViewSurvey viewSurvey(String name) {
		// The screen is built from the exact intent the list started, so whatever extras it
		// carries reach ViewSurvey as on a device.
		click(surveyDialog(name), R.id.view_file);
		Intent intent = shadowOf(list).getNextStartedActivity();
		assertEquals(ViewSurvey.class.getName(), intent.getComponent().getClassName());
		ViewSurvey vs = Robolectric.buildActivity(ViewSurvey.class, intent).setup().get();
		idle();
		return vs;
	}

	static List<LatLng> latLngs(double[][] pts) {
		List<LatLng> l = new ArrayList<>();
		// Keeps the input order, which matters because the drawn shapes' point lists are compared
		// in order.
		for (double[] p : pts) l.add(new LatLng(p[0], p[1]));
		return l;
	}

	@Test
	public void viewSurveyDrawsPolygonForClosedAndLineForOpenWithLabels() throws Exception {
		insertBoth();
		// perim_area 2 selects kilometres and hectares. For example, 1234.567 m gives 1.23 km and
		// 98765.4321 m² / 10000 gives 9.8765 ha.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("perim_area", 2).commit();
		openList();
		ViewSurvey alpha = viewSurvey("Alpha");
		assertEquals("Alpha", ((TextView) alpha.findViewById(R.id.textView11)).getText().toString());
		List<Polygon> polygons = onMap(alpha.map, "polygons");
		assertEquals(1, polygons.size());
		// The closed square becomes one polygon that keeps all five points, including the repeated
		// last one, and no polyline is drawn.
		assertEquals(latLngs(SQUARE), polygons.get(0).getPoints());
		assertTrue(onMap(alpha.map, "polylines").isEmpty());
		assertEquals("Perimeter = 1.23 km", ((TextView) alpha.findViewById(R.id.perimeter)).getText().toString());
		TextView area = alpha.findViewById(R.id.area);
		assertEquals(View.VISIBLE, area.getVisibility());
		assertEquals("Area = 9.8765 Hectare", area.getText().toString());
		// Its units button: miles and square miles.
		alpha.findViewById(R.id.units_button).performClick();
		idle();
		((DialogFragment) alpha.getSupportFragmentManager().findFragmentByTag("UnitsSelectorDialogFragment")).getDialog().findViewById(R.id.radioFive).performClick();
		assertEquals("Perimeter = 0.767 mi", ((TextView) alpha.findViewById(R.id.perimeter)).getText().toString());
		assertEquals("Area = 0.03813 mi\u00B2", area.getText().toString());

		// The chosen units stay for the next survey.
		ViewSurvey beta = viewSurvey("Beta");
		List<Polyline> lines = onMap(beta.map, "polylines");
		assertEquals(1, lines.size());
		assertEquals(latLngs(PATH), lines.get(0).getPoints());
		assertTrue(onMap(beta.map, "polygons").isEmpty());
		// The miles setting carries over: 500 / 1609.344 = 0.311 mi. The open path is one
		// polyline, and its zero area is GONE rather than shown.
		assertEquals("Perimeter = 0.311 mi", ((TextView) beta.findViewById(R.id.perimeter)).getText().toString());
		assertEquals(View.GONE, beta.findViewById(R.id.area).getVisibility());
	}

	/** Picks a layer from the map layers menu; returns the tile source of the one overlay it sets. */
	static UrlTileProvider layer(ViewSurvey vs, int menuId) throws Exception {
		// Each layer must turn the base map off (MAP_TYPE_NONE) and leave exactly one tile
		// overlay, so earlier overlays are expected to be removed. The provider is read out by
		// field name.
		vs.onContextItemSelected(new RoboMenuItem(menuId));
		List<Object> overlays = onMap(vs.map, "tileOverlays");
		assertEquals(1, overlays.size());
		assertEquals(GoogleMap.MAP_TYPE_NONE, vs.map.getMapType());
		return (UrlTileProvider) get(overlays.get(0), "tileProvider");
	}

	@Test
	public void mapLayersGiveTileUrlsOfTheirTemplates() throws Exception {
		insertBoth();
		openList();
		ViewSurvey vs = viewSurvey("Alpha");

		assertEquals("https://basemap.nationalmap.gov/arcgis/rest/services/USGSTopo/MapServer/tile/4/5/3",
				layer(vs, R.id.usgs_topo_map).getTileUrl(3, 5, 4).toString());
		assertEquals("\u00A9 US Government, National Map | ESRI", ((TextView) vs.findViewById(R.id.dynAttrib)).getText().toString());
		assertEquals("https://c.tile.openstreetmap.org/4/3/5.png", layer(vs, R.id.open_street_maps).getTileUrl(3, 5, 4).toString());

		// WMS: the tile's bounding box, west,south,east,north in degrees.
		String url = layer(vs, R.id.canvec_topo_map).getTileUrl(1, 1, 2).toString();
		assertTrue(url, url.startsWith("https://maps.geogratis.gc.ca/wms/canvec_en?TRANSPARENT=FALSE&VERSION=1.1.1&SERVICE=WMS&REQUEST=GetMap&LAYERS=canvec&STYLES=default&SRS=epsg:4269&BBOX="));
		assertTrue(url, url.endsWith("&WIDTH=256&HEIGHT=256&FORMAT=image/png"));
		// The box's commas are URL-encoded, so the split is on %2C.
		String[] bbox = url.substring(url.indexOf("BBOX=") + 5, url.indexOf("&WIDTH")).split("%2C");
		double[] box = new double[4];
		for (int i = 0; i < 4; i++) box[i] = Double.parseDouble(bbox[i]);
		assertArrayEquals(new double[]{-90, 0, 0, 66.51326044311186}, box, 1e-9);
		// Choosing CanVec also stores 10 under map_type.
		assertEquals(10, PreferenceManager.getDefaultSharedPreferences(app).getInt("map_type", 0));

		// The normal setting removes every overlay and restores the normal map type.
		vs.onContextItemSelected(new RoboMenuItem(R.id.normal_setting));
		assertTrue(onMap(vs.map, "tileOverlays").isEmpty());
		assertEquals(GoogleMap.MAP_TYPE_NORMAL, vs.map.getMapType());
	}

	@Test
	public void viewSurveyWithoutNetworkOffersSettings() {
		insertBoth();
		openList();
		// A null active network makes ViewSurvey show its enable-internet dialog on start.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		ViewSurvey vs = viewSurvey("Alpha");
		Dialog d = ((DialogFragment) vs.getSupportFragmentManager().findFragmentByTag("enbl_inet_dlg")).getDialog();
		// The secondary button opens system Settings and closes the dialog.
		d.findViewById(R.id.btn_secondary).performClick();
		idle();
		assertEquals(Settings.ACTION_SETTINGS, shadowOf(vs).getNextStartedActivity().getAction());
		assertFalse(d.isShowing());
	}
}
