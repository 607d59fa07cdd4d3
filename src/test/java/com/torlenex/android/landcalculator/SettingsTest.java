/*
 * Exercises the preference, purchase, about and backup/restore screens under Robolectric, driving
 * them through their views and menus and checking the SharedPreferences, database rows, files and
 * intents they leave behind. setUp resets three pieces of static state before each test: the
 * shared database handle, the AsyncTask executor, and FileProvider's cached roots, so background
 * work runs inline and URIs match the current test's storage. Paid paths are reached by setting
 * appIsPurchased in purchase_pref directly. The backup tests round-trip surveys through an
 * exported KML file and compare full database dumps.
 */
package com.torlenex.android.landcalculator;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import app.survey.DatabaseProvider;
import app.survey.PurchasePromptSheet;

/** Settings, purchase, about, backup and restore, each used through its screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		// DatabaseProvider keeps a static handle: drop the one a former test opened.
		DatabaseProvider.getDatabase(app).close();
		// Background work of the screens' AsyncTasks runs at once; their results come on the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// FileProvider caches its roots statically: forget those of a former test's storage.
		try {
			// sCache is a private static map in FileProvider, reached by reflection. Clearing it
			// makes roots be rebuilt for this test. If the field is missing, setup fails outright
			// with an AssertionError.
			Field cache = FileProvider.class.getDeclaredField("sCache");
			cache.setAccessible(true);
			((Map<?, ?>) cache.get(null)).clear();
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	SharedPreferences prefs(String name) {
		return app.getSharedPreferences(name, 0);
	}

	static String message() {
		// Reads the newest dialog's message view. It throws if that dialog has no
		// android.R.id.message view.
		TextView text = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
		return text.getText().toString();
	}

	static String next(Activity activity) {
		// Works only for explicit intents. An implicit intent has no component, and this throws
		// NullPointerException.
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	PreferenceFragmentCompat settings() {
		// A new activity on each call, so preference visibility is worked out again from the
		// current shared preferences. The fragment sits in android.R.id.content.
		AppPreferencesActivity a = Robolectric.buildActivity(AppPreferencesActivity.class).setup().get();
		return (PreferenceFragmentCompat) a.getSupportFragmentManager().findFragmentById(android.R.id.content);
	}

	@Test
	public void settingsWriteWhatTheScreensReadAndAdEntriesFollowConsentAndPurchase() {
		PreferenceFragmentCompat f = settings();
		// With no consent requirement stored, both ad entries are left out.
		assertNull(f.findPreference("ad_pref"));
		assertNull(f.findPreference("ad_category"));
		// Each choice lands in the default preferences with a value its readers know.
		String[][] choices = {{"coordinate_pref", "degrees", "degmin", "degminsec"}, {"unit_pref", "si", "english"},
				{"plot_point_pref", "reticule", "pushpin"}};
		SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(app);
		// For each list, the entry values must match the expected values in order, and setting the
		// last one must write it under the same key.
		for (String[] c : choices) {
			ListPreference list = f.findPreference(c[0]);
			assertEquals(Arrays.asList(c).subList(1, c.length), Arrays.asList(list.getEntryValues()));
			list.setValue(c[c.length - 1]);
			assertEquals(c[c.length - 1], shared.getString(c[0], null));
		}
		for (String key : new String[]{"polyline_color_pref", "polygon_color_pref"}) {
			for (CharSequence v : ((ListPreference) f.findPreference(key)).getEntryValues()) {
				// Every colour value must parse as hex. parseLong throws on any that does not,
				// which fails the test.
				Long.parseLong(v.toString(), 16);
			}
		}
		f.findPreference("purchase_app").performClick();
		assertEquals(PurchaseApp.class.getName(), next(f.requireActivity()));

		// A REQUIRED privacy-options status in ump_consent brings both ad entries in.
		prefs("ump_consent").edit().putString("privacy_options_requirement_status", "REQUIRED").commit();
		f = settings();
		assertNotNull(f.findPreference("ad_pref"));
		assertNotNull(f.findPreference("ad_category"));

		prefs("purchase_pref").edit().putBoolean("appIsPurchased", true).commit();
		// Once the app is purchased, the ad entry is dropped again even though consent is still
		// required.
		assertNull(settings().findPreference("ad_pref"));
	}

	@Test
	public void legacyResetEntryOpensTheConsentFormAndStoresTheChoice() {
		Preferences p = Robolectric.buildActivity(Preferences.class).setup().get();
		// The reset entry appears only once mobileads_consent records the request as in the EEA or
		// unknown.
		assertNull(p.findPreference("reset_ad_prefs"));

		prefs("mobileads_consent").edit().putBoolean("is_request_in_eea_or_unknown", true).commit();
		p = Robolectric.buildActivity(Preferences.class).setup().get();
		idle();
		ListView list = p.getListView();
		// The first list item is taken to be the reset entry. Clicking it opens a three-choice
		// form.
		list.performItemClick(null, 0, 0);
		idle();
		AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(3, shadowOf(form).getItems().length);
		// Choice 1 stores non-personalized ads in both preference files. Choice 2 opens the
		// purchase screen instead.
		shadowOf(form).clickOnItem(1);
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("personalized_ads", true));
		assertEquals("NON_PERSONALIZED", prefs("mobileads_consent").getString("consent_status", null));

		list.performItemClick(null, 0, 0);
		idle();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertEquals(PurchaseApp.class.getName(), next(p));
	}

	static Purchase purchase(int state) throws Exception {
		// Builds a Purchase from the JSON the billing library parses. The test expects
		// purchaseState 4 to leave the app locked and 0 to unlock it.
		return new Purchase("{\"purchaseState\":" + state + ",\"purchaseToken\":\"t\",\"acknowledged\":false}", "sig");
	}

	static BillingResult result(int code) {
		// In the billing library, response code 0 is OK and 1 is user-cancelled.
		return BillingResult.newBuilder().setResponseCode(code).build();
	}

	@Test
	public void purchaseScreenWaitsFailsAndAReportedPurchaseUnlocksBackup() throws Exception {
		PurchaseApp a = Robolectric.buildActivity(PurchaseApp.class).setup().get();
		idle();
		View button = a.findViewById(R.id.ppButton);
		// The stand-in store has no product: right after connecting nothing happens, then a wait
		// notice, then a failure notice.
		button.performClick();
		assertNull(ShadowDialog.getLatestDialog());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		button.performClick();
		assertEquals(a.getString(R.string.dialog_please_wait_msg), message());
		// Nine seconds in all pass before a click reports failure, and nothing is marked
		// purchased.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		button.performClick();
		assertEquals(a.getString(R.string.purchase_failed_dialog_msg), message());
		assertFalse(prefs("purchase_pref").getBoolean("appIsPurchased", false));

		// A cancelled result only shows a toast.
		a.onPurchasesUpdated(result(1), null);
		assertEquals(a.getString(R.string.cancel_purchase_query), ShadowToast.getTextOfLatestToast());
		a.onPurchasesUpdated(result(0), Collections.singletonList(purchase(4)));
		assertFalse(prefs("purchase_pref").getBoolean("appIsPurchased", false));

		// The purchase flag is set at once. The button text and tv002 change only after a delay,
		// which the 2-second idle covers.
		a.onPurchasesUpdated(result(0), Collections.singletonList(purchase(0)));
		assertTrue(prefs("purchase_pref").getBoolean("appIsPurchased", false));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(View.VISIBLE, a.findViewById(R.id.tv002).getVisibility());
		assertEquals(a.getString(R.string.purchaseAppResponse), ((TextView) button).getText().toString());

		BackupRestore backup = Robolectric.buildActivity(BackupRestore.class).setup().get();
		// With the flag set, export opens its dialog and no purchase sheet.
		backup.findViewById(R.id.backup_export_button).performClick();
		idle();
		assertNotNull(backup.getSupportFragmentManager().findFragmentByTag("export_dlg"));
		assertNull(backup.getSupportFragmentManager().findFragmentByTag(PurchasePromptSheet.TAG));
	}

	@Test
	public void unpaidBackupAndRestorePromptForPurchase() {
		BackupRestore a = Robolectric.buildActivity(BackupRestore.class).setup().get();
		// Both buttons show the purchase sheet while unpaid. It is dismissed between presses so
		// the second press starts without one.
		for (int id : new int[]{R.id.backup_export_button, R.id.restore_import_button}) {
			a.findViewById(id).performClick();
			idle();
			DialogFragment sheet = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(PurchasePromptSheet.TAG);
			assertNotNull(sheet);
			sheet.dismiss();
			idle();
		}
		// Neither press opened the export dialog or started the file picker.
		assertNull(a.getSupportFragmentManager().findFragmentByTag("export_dlg"));
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	/**
	 * Four points ending back on the first. TRACK and LINE are open paths with three and two
	 * points.
	 */
	static final double[][] FIELD = {{40.0, -75.0}, {40.001, -75.0}, {40.001, -75.0015}, {40.0, -75.0}};
	static final double[][] TRACK = {{41.5, 2.25}, {41.501, 2.251}, {41.502, 2.249}};
	static final double[][] LINE = {{-33.9, 151.2}, {-33.91, 151.21}};

	static void addSurvey(SQLiteDatabase db, String name, String table, double[][] points) {
		// Id is null so AUTOINCREMENT assigns it. Date, perimeter and area come from the point
		// count so each survey's row differs; for example, four points give date 1700000000004,
		// perimeter 402.0 and area 81.0. The values follow SurveyTable's column order.
		db.execSQL("INSERT INTO SurveyTable VALUES(null,?,?,?,?,?,?)",
				new Object[]{name, 1700000000000L + points.length, table, 100.5 * points.length, 20.25 * points.length, 15});
		db.execSQL("CREATE TABLE " + table + " (SurveyName TEXT, Lat REAL, Lng REAL)");
		for (double[] p : points) {
			db.execSQL("INSERT INTO " + table + " VALUES(?,?,?)", new Object[]{name, p[0], p[1]});
		}
	}

	/** Every survey row with its points, in name order. */
	static String dump(SQLiteDatabase db) {
		StringBuilder s = new StringBuilder();
		// Rows are ordered by name and each point table is read in stored order, so two dumps are
		// equal only if names, dates, measures, zoom and every point match.
		Cursor c = db.rawQuery("SELECT SurveyName, SurveyDate, RelatedTableName, Perimeter, Area, Zoom FROM SurveyTable ORDER BY SurveyName", null);
		while (c.moveToNext()) {
			s.append(c.getString(0)).append('|').append(c.getLong(1)).append('|').append(c.getString(2)).append('|')
					.append(c.getDouble(3)).append('|').append(c.getDouble(4)).append('|').append(c.getInt(5)).append(':');
			// The table name is double-quoted so it is read as an identifier whatever characters
			// it holds.
			Cursor p = db.rawQuery("SELECT SurveyName, Lat, Lng FROM \"" + c.getString(2) + "\"", null);
			while (p.moveToNext()) {
				s.append(' ').append(p.getString(0)).append(',').append(p.getDouble(1)).append(',').append(p.getDouble(2));
			}
			p.close();
			s.append('\n');
		}
		c.close();
		return s.toString();
	}

	BackupRestore paidBackup() {
		// The flag and mounted storage are set before the activity is built, so the screen starts
		// in the paid state.
		prefs("purchase_pref").edit().putBoolean("appIsPurchased", true).commit();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		return Robolectric.buildActivity(BackupRestore.class).setup().get();
	}

	/** Imports the file as the picker would hand it back. */
	static void importFile(BackupRestore a, File file) {
		a.findViewById(R.id.restore_import_button).performClick();
		Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
		shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		idle();
	}

	@Test
	public void paidExportThenImportIntoAnEmptiedDatabaseBringsBackTheSurveys() {
		SQLiteDatabase db = DatabaseProvider.getDatabase(app);
		// This is the schema SavedSurveysTest uses, created only if absent.
		db.execSQL("CREATE TABLE IF NOT EXISTS SurveyTable(Id INTEGER PRIMARY KEY AUTOINCREMENT, SurveyName TEXT, SurveyDate REAL, RelatedTableName TEXT, Perimeter REAL, Area REAL, Zoom INTEGER)");
		addSurvey(db, "Field A", "FieldA", FIELD);
		addSurvey(db, "Track B", "TrackB", TRACK);
		addSurvey(db, "Line C", "LineC", LINE);
		String before = dump(db);

		BackupRestore a = paidBackup();
		a.findViewById(R.id.backup_export_button).performClick();
		idle();
		Dialog export = ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("export_dlg")).getDialog();
		// btn_export2me saves to the device, and exactly one .kml file is expected in
		// Exported_Work.
		export.findViewById(R.id.btn_export2me).performClick();
		idle();
		assertEquals(a.getString(R.string.saveCompleteKML), message());
		File[] files = new File(Environment.getExternalStorageDirectory(), "Documents/Land_Calculator/Exported_Work").listFiles();
		assertEquals(1, files.length);
		assertTrue(files[0].getName().endsWith(".kml"));

		// Clears the catalog and drops every point table, so the import alone must rebuild them
		// for the dumps to match.
		db.execSQL("DELETE FROM SurveyTable");
		for (String t : new String[]{"FieldA", "TrackB", "LineC"}) {
			db.execSQL("DROP TABLE " + t);
		}
		importFile(a, files[0]);
		assertEquals(a.getString(R.string.survey_file_import_success), message());
		assertEquals(before, dump(db));

		// Imported again, the surveys come in beside the first ones under names and tables made unique.
		importFile(a, files[0]);
		String twice = dump(db);
		// The second copy of Field A gets $ added to both its name and its table, and keeps the
		// original date, measures and points. Six rows means each of the three surveys was added
		// again.
		assertTrue(twice, twice.contains("Field A$|1700000000004|FieldA$|402.0|81.0|15: Field A$,40.0,-75.0"));
		assertEquals(6, twice.split("\n").length);
	}

	@Test
	public void foreignOrDamagedFilesAreRefusedAndMissingStorageIsReported() throws Exception {
		BackupRestore a = paidBackup();
		// A well-formed KML holding only a plain placemark is refused as not a survey file.
		File foreign = new File(app.getExternalFilesDir(null), "foreign.kml");
		try (FileWriter w = new FileWriter(foreign)) {
			w.write("<?xml version=\"1.0\"?><kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document><name>Trail</name>"
					+ "<Placemark><name>P</name><Point><coordinates>1,2,0</coordinates></Point></Placemark></Document></kml>");
		}
		importFile(a, foreign);
		assertEquals(a.getString(R.string.not_survey_file), message());

		// This file has the author mark and a table name but an empty survey name, and is reported
		// as corrupted.
		File damaged = new File(app.getExternalFilesDir(null), "damaged.kml");
		try (FileWriter w = new FileWriter(damaged)) {
			w.write("<?xml version=\"1.0\"?><kml xmlns=\"http://www.opengis.net/kml/2.2\" xmlns:atom=\"http://www.w3.org/2005/Atom\">"
					+ "<Document><atom:author><atom:name>Land Calculator for Android</atom:name></atom:author><Placemark><name></name>"
					+ "<ExtendedData><Data name=\"RelatedTableName\"><value>T</value></Data></ExtendedData></Placemark></Document></kml>");
		}
		importFile(a, damaged);
		assertEquals(a.getString(R.string.corrupted_survey_file), message());

		// With storage removed, the import button reports the missing SD card.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		a.findViewById(R.id.restore_import_button).performClick();
		assertEquals(a.getString(R.string.toast_sd_card_not_found), message());
	}

	@Test
	public void fileSearchThatEndsAfterTheScreenIsGoneShowsNothing() {
		ActivityController<BackupRestore> c = Robolectric.buildActivity(BackupRestore.class).setup();
		// Starts the search, then destroys the activity before idling, so the result arrives after
		// teardown. The latest dialog must still be the searching one.
		c.get().onSecondaryAction(2131493045, -1); // the import dialog's search button
		Dialog searching = ShadowDialog.getLatestDialog();
		c.pause().stop().destroy();
		idle();
		assertSame(searching, ShadowDialog.getLatestDialog());
	}

	@Test
	@Config(qualifiers = "de")
	public void aboutOpensThePrivacyPageOfTheDeviceLanguageTermsAndOtherApps() throws Exception {
		About a = Robolectric.buildActivity(About.class).setup().get();
		shadowOf(a).clickMenuItem(R.id.privacy);
		idle();
		Dialog privacy = ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("privacy_dlg")).getDialog();
		String url = shadowOf((WebView) privacy.findViewById(R.id.browser)).getLastLoadedUrl();
		// Under the German locale, the _de privacy page is loaded.
		assertEquals("file:///android_asset/privacy/polaris_gps_user_privacy_de.html", url);
		String page = new String(a.getAssets().open(url.substring(22)).readAllBytes(), "UTF-8");
		assertTrue(page.contains("<html lang=\"de\">"));

		shadowOf(a).clickMenuItem(R.id.termsOfService);
		assertEquals(TermsOfService.class.getName(), next(a));
		a.findViewById(R.id.other_apps_button).performClick();
		// OtherApps is built from the intent the button started. Its first row must link to the
		// store page of APPS[0].
		Intent others = shadowOf(a).getNextStartedActivity();
		OtherApps o = Robolectric.buildActivity(OtherApps.class, others).setup().get();
		// The list is the first child of the content frame, with no id of its own.
		ListView list = (ListView) ((ViewGroup) o.findViewById(android.R.id.content)).getChildAt(0);
		list.performItemClick(null, 0, 0);
		Intent store = shadowOf(o).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("https://play.google.com/store/apps/details?id=" + OtherApps.APPS[0], store.getDataString());
	}
}
