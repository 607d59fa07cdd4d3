/*
 * Drives the coordinate-entry screen under Robolectric. Rows are typed into the list, Save is
 * pressed, the name and close-loop dialogs are answered, and the resulting SurveyTable row and its
 * point table are read back through DatabaseProvider. The helpers must run in order: type before
 * save, and save before name. The main looper is idled after each click so that posted work and
 * new dialogs have appeared before the next step looks for them. stored() fills lastPoints as a
 * side effect, so any assertion on points must come after a call to it.
 */
package com.torlenex.android.landcalculator;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.survey.DatabaseProvider;
import app.survey.PurchasePromptSheet;

/** EnterSurveyCoordinates: typed rows become a saved survey, checked, named, closed or not, opened. */
@RunWith(RobolectricTestRunner.class)
public class EnterCoordinatesTest {

	// A square of 0.01 degrees near the equator, typed in one of the forms Location.convert reads.
	static final double[][] SQUARE = {{0.01, 0.01}, {0.01, 0.02}, {0.02, 0.02}, {0.02, 0.01}};

	/**
	 * The screen under test. setUp builds it, and the purchase test rebuilds it, so every helper
	 * acts on whichever instance was assigned last.
	 */
	EnterSurveyCoordinates activity;
	/**
	 * Flat array laid out as [lat0, lng0, lat1, lng1, ...], in the order the point table's cursor
	 * returns rows.
	 */
	double[] lastPoints; // lat, lng pairs of the survey stored() read last

	@Before
	public void setUp() {
		// DatabaseProvider keeps a static handle: drop the one a former test opened.
		DatabaseProvider.getDatabase(RuntimeEnvironment.getApplication()).close();
		// setup() takes the activity through create, start and resume, so its views and options
		// menu exist before any helper runs.
		activity = Robolectric.buildActivity(EnterSurveyCoordinates.class).setup().get();
	}

	/**
	 * The container whose children are the coordinate rows. type() counts these children and
	 * indexes into them.
	 */
	ViewGroup rows() {
		return activity.findViewById(R.id.enter_coordinate_id);
	}

	/**
	 * Clicks the add-point menu item until there are at least as many rows as value pairs, then
	 * writes pair i into pointA and pointB of row i. Rows are never removed, so later calls
	 * overwrite the first rows and leave any extra rows untouched. For example, four values with
	 * one existing row take three clicks.
	 */
	void type(String[][] values) {
		while (rows().getChildCount() < values.length) {
			shadowOf(activity).clickMenuItem(R.id.add_point_id);
		}
		for (int i = 0; i < values.length; i++) {
			View row = rows().getChildAt(i);
			((EditText) row.findViewById(R.id.pointA)).setText(values[i][0]);
			((EditText) row.findViewById(R.id.pointB)).setText(values[i][1]);
		}
	}

	/**
	 * Formats each coordinate with string concatenation, so 0.01 is typed as "0.01".
	 */
	static String[][] text(double[][] pts) {
		String[][] s = new String[pts.length][];
		for (int i = 0; i < pts.length; i++) s[i] = new String[]{"" + pts[i][0], "" + pts[i][1]};
		return s;
	}

	/**
	 * Depth-first search from v for a Button whose text equals label exactly, taking children in
	 * order. It returns the first match, or null, in which case the caller's performClick throws.
	 */
	static Button button(View v, String label) {
		if (v instanceof Button && label.contentEquals(((Button) v).getText())) return (Button) v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				Button b = button(((ViewGroup) v).getChildAt(i), label);
				if (b != null) return b;
			}
		}
		return null;
	}

	/**
	 * Finds Save by its label anywhere in the window. The latest dialog it returns may be the name
	 * dialog, an input-error dialog or the purchase sheet's dialog.
	 */
	Dialog save() {
		button(activity.getWindow().getDecorView(), "Save").performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * Returns whatever dialog was shown last after the insert click: the close-loop dialog, a
	 * refusal, or the name dialog itself if nothing newer appeared.
	 */
	Dialog name(Dialog nameDialog, String name) {
		((EditText) nameDialog.findViewById(R.id.editText)).setText(name);
		nameDialog.findViewById(R.id.insertButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * Only works on dialogs that carry the standard android.R.id.message TextView; on any other
	 * dialog the cast target is null and this throws.
	 */
	static String message(Dialog d) {
		return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
	}

	SQLiteDatabase db() {
		return DatabaseProvider.getDatabase(activity);
	}

	/**
	 * Counts all survey rows. It is only called once SurveyTable exists, because a query on a
	 * missing table throws.
	 */
	int surveys() {
		Cursor c = db().rawQuery("SELECT * FROM SurveyTable", null);
		int n = c.getCount();
		c.close();
		return n;
	}

	/**
	 * Reads the perimeter, area and point-table name of the named survey, failing if no row
	 * matches. It then loads every Lat/Lng row of that table into lastPoints and returns
	 * {perimeter, area}.
	 */
	double[] stored(String name) {
		Cursor c = db().rawQuery("SELECT Perimeter, Area, RelatedTableName FROM SurveyTable WHERE SurveyName = ?", new String[]{name});
		assertTrue(c.moveToFirst());
		double[] r = {c.getDouble(0), c.getDouble(1)};
		String table = c.getString(2);
		c.close();
		// A table name cannot be a bound parameter, so it is concatenated into the SQL.
		c = db().rawQuery("SELECT Lat, Lng FROM " + table, null);
		double[] pts = new double[2 * c.getCount()];
		// moveToNext starts from before the first row, so its first call lands on row 0 and the
		// loop ends after the last row.
		for (int i = 0; c.moveToNext(); i++) {
			pts[2 * i] = c.getDouble(0);
			pts[2 * i + 1] = c.getDouble(1);
		}
		c.close();
		lastPoints = pts;
		return r;
	}

	/**
	 * Location.distanceBetween writes the distance in metres into d[0] as a float, which is why
	 * the perimeter checks allow 0.01 m.
	 */
	static double side(double[] a, double[] b) {
		float[] d = new float[1];
		Location.distanceBetween(a[0], a[1], b[0], b[1], d);
		return d[0];
	}

	/** Four points, then Close Loop or Cancel in the close-loop dialog; returns the ready dialog. */
	Dialog saveSquare(String name, String loopButton) {
		type(text(SQUARE));
		Dialog loop = name(save(), name);
		// Any label other than "Close Loop" presses Cancel.
		loop.findViewById("Close Loop".equals(loopButton) ? R.id.CloseLoop : R.id.Cancel).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The ready dialog is looked up by its fragment tag. If the fragment is absent, getDialog
		// is called on null and the test fails there.
		return ((androidx.fragment.app.DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("SURVEY_READY_DLG")).getDialog();
	}

	@Test
	public void closeLoopStoresClosedPolygonWithKnownAreaAndPerimeter() {
		assertNotNull(saveSquare("Square", "Close Loop"));
		double[] r = stored("Square");
		double perimeter = 0;
		// (i + 1) % 4 wraps the last corner back to the first: i = 3 pairs SQUARE[3] with
		// SQUARE[0], adding the closing side.
		for (int i = 0; i < 4; i++) perimeter += side(SQUARE[i], SQUARE[(i + 1) % 4]);
		// Spherical area of a lat/lng box on the mean-radius Earth: R^2 * dLng * (sin lat2 - sin lat1).
		double rad = 6371008.8;
		// With dLng = 0.01° ≈ 1.745e-4 rad and sin 0.02° − sin 0.01° ≈ 1.745e-4, the area comes to
		// about 4.059e13 × 3.046e-8 ≈ 1.236e6 m².
		double area = rad * rad * Math.toRadians(0.01) * (Math.sin(Math.toRadians(0.02)) - Math.sin(Math.toRadians(0.01)));
		assertEquals(perimeter, r[0], 0.01);
		// The tolerance is 0.1 % of the area, about 1236 m².
		assertEquals(area, r[1], area * 1e-3);
		// Ten values make five points: the four corners plus the first corner repeated, whose
		// latitude and longitude sit at indices 8 and 9.
		assertEquals(10, lastPoints.length);
		assertEquals(lastPoints[0], lastPoints[8], 0);
		assertEquals(lastPoints[1], lastPoints[9], 0);
	}

	@Test
	public void cancelStoresOpenPolygonWithZeroArea() {
		assertNotNull(saveSquare("Open", "Cancel"));
		double[] r = stored("Open");
		// Open polygon: only three sides are summed, with no closing side from SQUARE[3] back to
		// SQUARE[0].
		assertEquals(side(SQUARE[0], SQUARE[1]) + side(SQUARE[1], SQUARE[2]) + side(SQUARE[2], SQUARE[3]), r[0], 0.01);
		assertEquals(0, r[1], 0);
		// Eight values make the four corners, with none repeated.
		assertEquals(8, lastPoints.length);
	}

	@Test
	public void twoPointsSaveAtOnceAndReadyDialogOpensViewSurvey() {
		// Degrees:minutes is read as well as decimal degrees.
		type(new String[][]{{"1:30", "2:15"}, {"1.6", "2.3"}});
		Dialog nameDialog = save();
		// With two points, naming saves at once and no close-loop dialog follows.
		name(nameDialog, "Lot #2");
		assertFalse(nameDialog.isShowing());
		double[] r = stored("Lot #2");
		assertEquals(side(new double[]{1.5, 2.25}, new double[]{1.6, 2.3}), r[0], 0.01);
		assertArrayEquals(new double[]{1.5, 2.25, 1.6, 2.3}, lastPoints, 1e-9);

		Fragment ready = activity.getSupportFragmentManager().findFragmentByTag("SURVEY_READY_DLG");
		Dialog readyDialog = ((androidx.fragment.app.DialogFragment) ready).getDialog();
		readyDialog.findViewById(R.id.btn_secondary).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(ViewSurvey.class.getName(), next.getComponent().getClassName());
		assertEquals("Lot #2", next.getStringExtra("surveyName"));
		// The survey name "Lot #2" and the point-table name "Lot_2" passed to ViewSurvey differ.
		assertEquals("Lot_2", next.getStringExtra("tableName"));
		assertFalse(readyDialog.isShowing());

		// A taken name is refused and nothing more is stored.
		Dialog refused = name(save(), "Lot #2");
		assertEquals("Lot #2 exists.  Select another name.", message(refused));
		assertEquals(1, surveys());
	}

	@Test
	public void inputErrorsShowTheirDialogAndSaveNothing() {
		Context c = activity;
		// Each case has two rows, and type() overwrites the same two rows each pass. 95 lies
		// outside the ±90 range of latitude, "north" is not a number, one empty field comes next,
		// and finally a row with both fields empty.
		String[][][] cases = {
				{{"95", "2"}, {"1", "2"}},
				{{"north", "2"}, {"1", "2"}},
				{{"1", ""}, {"1", "2"}},
				{{"", ""}, {"1", "2"}},
		};
		String[] expected = {
				c.getString(R.string.invalidCoordinates),
				c.getString(R.string.invalid) + ": \"north\"",
				c.getString(R.string.polygonNotClosed),
				c.getString(R.string.tooFewPoints),
		};
		for (int i = 0; i < cases.length; i++) {
			type(cases[i]);
			// startsWith lets a message carry extra text after the expected string. The case's
			// first field labels a failing assertion.
			assertTrue(cases[i][0][0], message(save()).startsWith(expected[i]));
		}
		// Deleting a row leaves one: too few points.
		type(new String[][]{{"1", "2"}, {"1", "3"}});
		// The X button inside row 0 removes that row, leaving a single row.
		button(rows().getChildAt(0), "X").performClick();
		assertEquals(1, rows().getChildCount());
		assertEquals(c.getString(R.string.tooFewPoints), message(save()));
		// The survey table was never created, which shows that none of the refused inputs wrote
		// anything.
		Cursor t = db().rawQuery("SELECT name FROM sqlite_master WHERE name = 'SurveyTable'", null);
		assertEquals(0, t.getCount());
		t.close();
	}

	@Test
	public void sixSurveysUnpaidShowPurchaseSheetInsteadOfNameDialog() {
		// Creates the survey table ahead of any save, with the columns stored() and the counts
		// read, so that six rows can exist beforehand.
		db().execSQL("CREATE TABLE IF NOT EXISTS SurveyTable(Id INTEGER PRIMARY KEY AUTOINCREMENT, SurveyName TEXT, SurveyDate REAL, RelatedTableName TEXT, Perimeter REAL, Area REAL, Zoom INTEGER)");
		for (int i = 0; i < 6; i++) {
			db().execSQL("INSERT INTO SurveyTable(SurveyName) VALUES (?)", new Object[]{"S" + i});
		}
		type(new String[][]{{"1", "2"}, {"1", "3"}});
		Dialog shown = save();
		PurchasePromptSheet sheet = (PurchasePromptSheet) activity.getSupportFragmentManager().findFragmentByTag(PurchasePromptSheet.TAG);
		// assertSame shows that the dialog Save brought up is the purchase sheet's own dialog, not
		// a name dialog.
		assertSame(sheet.getDialog(), shown);
		sheet.getDialog().findViewById(R.id.purchaseButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(PurchaseApp.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// Still six rows: nothing was saved while unpaid.
		assertEquals(6, surveys());

		// Once purchased, the name dialog shows.
		activity.getSharedPreferences("purchase_pref", Context.MODE_PRIVATE).edit().putBoolean("appIsPurchased", true).commit();
		// A fresh instance is built so that the new purchase flag is read during its startup.
		activity = Robolectric.buildActivity(EnterSurveyCoordinates.class).setup().get();
		type(new String[][]{{"1", "2"}, {"1", "3"}});
		// insertButton belongs to the name dialog, so finding it shows that the name dialog came
		// up.
		assertNotNull(save().findViewById(R.id.insertButton));
	}
}
