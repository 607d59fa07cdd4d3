package com.torlenex.android.landcalculator;

import static org.junit.Assert.*;
import static com.torlenex.android.landcalculator.StandInMap.onMap;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

/** The direct problem (DirectII, its datum dialog, MapDirectResult), SinglePointInput and UnitConversions. */
@RunWith(RobolectricTestRunner.class)
public class DirectToolsTest {

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	// The view showing this text (buttons wired by android:onClick have no id).
	static View byText(View root, String text) {
		ArrayList<View> found = new ArrayList<>();
		root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		assertEquals(text, 1, found.size());
		return found.get(0);
	}

	static void click(Activity a, String text) {
		byText(a.getWindow().getDecorView(), text).performClick();
		idle();
	}

	static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	static void select(Activity a, int spinnerId, int position) {
		((Spinner) a.findViewById(spinnerId)).setSelection(position);
		idle();
	}

	static Dialog dialog(FragmentActivity a, String tag) {
		return ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
	}

	static DirectII directWith(String lat, String lon, String distance, String bearing) {
		DirectII a = Robolectric.buildActivity(DirectII.class).setup().get();
		type(a, R.id.edittext_latitude, lat);
		type(a, R.id.edittext_longitude, lon);
		type(a, R.id.edittext_distance, distance);
		type(a, R.id.edittext_bearing, bearing);
		return a;
	}

	// Due east along the equator the geodesic is the equator: the longitude is s / a radians.
	static String eastAlongEquator(double metres, double a) {
		double lon = Math.round(Math.toDegrees(metres / a) * 1e7) / 1e7;
		return "Target Lat: 0.0\nTarget Lon: " + lon + "\nFinal Bearing: 90.0";
	}

	static String calculate(DirectII a) {
		click(a, "Calculate");
		Dialog d = dialog(a, "dir_rsult_dlg");
		String shown = ((TextView) d.findViewById(R.id.text_size_entry)).getText().toString();
		assertEquals(shown, ((TextView) a.findViewById(R.id.result)).getText().toString());
		d.dismiss();
		idle();
		return shown;
	}

	@Test
	public void directProblemInTwoUnitsAndOnAPickedEllipsoid() {
		DirectII a = directWith("0", "0", "100", "90");
		assertEquals(eastAlongEquator(100000, 6378137), calculate(a)); // kilometers by default, WGS84
		assertEquals(View.VISIBLE, a.findViewById(R.id.map_result).getVisibility());

		select(a, R.id.units, 3); // feet
		type(a, R.id.edittext_distance, "328084");
		assertEquals(eastAlongEquator(328084 * 0.3048, 6378137), calculate(a));

		// The datum dialog can't be cancelled; WGS84 is checked; pick the sphere (a = 6371 km).
		click(a, "Datum");
		Dialog d = dialog(a, "selct_datum_dlg");
		assertFalse(shadowOf(d).isCancelable());
		assertEquals("WGS84", ((TextView) d.findViewById(
				((RadioGroup) d.findViewById(R.id.radio_group)).getCheckedRadioButtonId())).getText());
		byText(d.getWindow().getDecorView(), "Sphere").performClick();
		d.findViewById(R.id.btn_ok).performClick();
		idle();
		assertFalse(d.isShowing());
		assertEquals(eastAlongEquator(328084 * 0.3048, 6371000), calculate(a));
	}

	@Test
	public void directProblemBadInputGivesItsMessages() {
		DirectII a = directWith("0", "", "100", "90");
		click(a, "Calculate");
		assertEquals("Complete all fields", ShadowToast.getTextOfLatestToast());
		type(a, R.id.edittext_longitude, "east");
		click(a, "Calculate");
		assertEquals("Invalid Entry.  Try Again.", ShadowToast.getTextOfLatestToast());
		type(a, R.id.edittext_longitude, "190E");
		click(a, "Calculate");
		assertEquals("Latitude must be between -90 and 90, Longitude must be between -180 and 180.",
				ShadowToast.getTextOfLatestToast());
		assertNull(a.getSupportFragmentManager().findFragmentByTag("dir_rsult_dlg"));
		// Location.convert forms with suffixes and comma decimals are accepted: 10:30 S is -10.5.
		type(a, R.id.edittext_latitude, "10:30S");
		type(a, R.id.edittext_longitude, "0,0");
		type(a, R.id.edittext_bearing, "0");
		type(a, R.id.edittext_distance, "0");
		assertEquals("Target Lat: -10.5\nTarget Lon: 0.0\nFinal Bearing: 0.0", calculate(a));
	}

	@Test
	public void mapItOpensTheResultWithBothPointsAndThePath() throws Exception {
		DirectII d = directWith("0", "10", "100", "90"); // (0,0) counts as no point for the path's distance
		click(d, "Calculate");
		dialog(d, "dir_rsult_dlg").findViewById(R.id.map_it).performClick();
		idle();
		Intent in = shadowOf(d).getNextStartedActivity();
		assertEquals(MapDirectResult.class.getName(), in.getComponent().getClassName());
		double lon = Math.round((10 + Math.toDegrees(100000 / 6378137.0)) * 1e7) / 1e7;
		assertArrayEquals(new double[]{0, 10, 0, lon}, in.getDoubleArrayExtra("coordinates"), 0);

		MapDirectResult a = Robolectric.buildActivity(MapDirectResult.class, in).setup().get();
		idle();
		GoogleMap[] m = new GoogleMap[1];
		((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.direct_result_map)).getMapAsync(g -> m[0] = g);
		idle();
		List<Marker> markers = onMap(m[0], "markers");
		assertEquals(new LatLng(0, lon), markers.get(1).getPosition());
		assertEquals("Point 2", markers.get(1).getTitle());
		assertEquals("Lat: 0.0°, Lon: " + Math.round(lon * 1e6) / 1e6 + "°", markers.get(1).getSnippet());
		// The path: the start, a point every 1500 m along the equator, the end.
		List<LatLng> path = path(m[0]);
		assertEquals(2 + (int) Math.floor(100000 / 1500.0) - 1, path.size());
		assertEquals(new LatLng(0, 10), path.get(0));
		assertEquals(new LatLng(0, lon), path.get(path.size() - 1));
		assertEquals(10 + Math.toDegrees(1500 * 10 / 6378137.0), path.get(10).longitude, 1e-6);
		assertEquals(0, path.get(10).latitude, 1e-9);
		assertEquals((10 + lon) / 2, m[0].getCameraPosition().target.longitude, 1e-6);
		assertEquals(View.GONE, a.findViewById(R.id.direct_progress_display).getVisibility());

		// Map layers from the popup menu.
		a.findViewById(R.id.map_type_btn).performClick();
		ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.terrain, 0);
		assertEquals(GoogleMap.MAP_TYPE_TERRAIN, m[0].getMapType());
	}

	static List<LatLng> path(GoogleMap map) throws Exception {
		List<Polyline> lines = onMap(map, "polylines");
		assertEquals(1, lines.size());
		assertTrue(lines.get(0).isGeodesic());
		return lines.get(0).getPoints();
	}

	@Test
	public void mapResultWithoutInternetOffersTheSettings() {
		Context ctx = RuntimeEnvironment.getApplication();
		shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Intent in = new Intent(ctx, MapDirectResult.class).putExtra("coordinates", new double[]{1, 1, 1.1, 1.1});
		MapDirectResult a = Robolectric.buildActivity(MapDirectResult.class, in).setup().get();
		idle();
		dialog(a, "enbl_inet_dlg").findViewById(R.id.btn_secondary).performClick();
		idle();
		assertEquals(Settings.ACTION_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
		assertNull(a.getSupportFragmentManager().findFragmentByTag("enbl_inet_dlg"));
	}

	@Test
	public void singlePointInputReturnsWhatWasTypedOrExplains() {
		SinglePointInput a = Robolectric.buildActivity(SinglePointInput.class).setup().get();
		click(a, "OK");
		assertEquals("Enter a coordinate pair", ShadowToast.getTextOfLatestToast());
		type(a, R.id.latitude_textview2, "45,5N");
		type(a, R.id.longitude_textview2, "north");
		click(a, "OK");
		assertEquals("Invalid Coordinates.  Try Again.", ShadowToast.getTextOfLatestToast());
		type(a, R.id.longitude_textview2, "181");
		click(a, "OK");
		assertEquals("Latitude must be between -90 and 90, Longitude must be between -180 and 180.",
				ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		type(a, R.id.longitude_textview2, "73:36W");
		click(a, "OK");
		assertTrue(a.isFinishing());
		assertEquals(5053, shadowOf(a).getResultCode());
		assertArrayEquals(new double[]{45.5, -73.6}, shadowOf(a).getResultIntent().getDoubleArrayExtra("coordinate_pair"), 1e-12);
	}

	static double shown(Activity a, String unit) throws Exception {
		String text = ((TextView) a.findViewById(R.id.converted_value_view)).getText().toString();
		assertTrue(text, text.endsWith(" " + unit));
		return NumberFormat.getInstance().parse(text.substring(0, text.length() - unit.length() - 1)).doubleValue();
	}

	@Test
	public void unitConversionsConvertADistanceAndAnArea() throws Exception {
		UnitConversions a = Robolectric.buildActivity(UnitConversions.class).setup().get();
		type(a, R.id.value_input, "2.5");
		assertEquals("-----", ((TextView) a.findViewById(R.id.converted_value_view)).getText().toString());
		select(a, R.id.from_spinner, 1); // kilometers
		select(a, R.id.to_spinner, 2); // feet
		assertEquals(2500 / 0.3048, shown(a, "feet"), 0.01);

		a.findViewById(R.id.area_button).performClick();
		idle();
		select(a, R.id.from_spinner, 5); // acres, to meters sq
		type(a, R.id.value_input, "3");
		click(a, "Convert"); // 1 acre = 43560 sq ft
		assertEquals(3 * 43560 * 0.3048 * 0.3048, shown(a, "meters sq"), 0.05);
	}
}
