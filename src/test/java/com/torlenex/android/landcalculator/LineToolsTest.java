/*
 * Checks the three screens of the distance-to-line tool: MapSetLinePoints picks two end points,
 * MapSetPinPoint picks a point beside that line, and MapShortestDistanceToLine shows the distance.
 * Each activity is built with the double-array extra it reads, and its GoogleMap is fetched from
 * its SupportMapFragment. The camera is moved before each marker click because the placed marker
 * follows the camera target. Markers and polylines are read back through StandInMap.onMap. The
 * expected distances are computed here from WGS84 constants rather than taken from the screens.
 */
package com.torlenex.android.landcalculator;

import static org.junit.Assert.*;
import static com.torlenex.android.landcalculator.StandInMap.onMap;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import com.google.android.gms.maps.CameraUpdateFactory;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.List;

/** The distance-to-line tool: the line picker, the pin picker and the distance screen. */
@RunWith(RobolectricTestRunner.class)
public class LineToolsTest {

	/**
	 * A is the semi-major axis in metres, F the flattening, and E2 = F(2 − F) ≈ 0.0066944, the
	 * squared eccentricity.
	 */
	static final double A = 6378137, F = 1 / 298.257223563, E2 = F * (2 - F); // WGS84

	/**
	 * Runs everything queued on the main looper, such as map callbacks, dialogs and fragment
	 * transactions.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Context ctx() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * A lambda cannot assign a local variable, so the getMapAsync callback stores into a one-slot
	 * array. idle() lets the callback run, and null comes back if it never did.
	 */
	static GoogleMap map(FragmentActivity a, int id) {
		GoogleMap[] m = new GoogleMap[1];
		((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(id)).getMapAsync(g -> m[0] = g);
		idle();
		return m[0];
	}

	static void centre(GoogleMap map, double lat, double lng) {
		map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(lat, lng)));
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		idle();
	}

	/**
	 * Returns the first marker whose title matches exactly, or null, in which case the caller's
	 * getPosition throws.
	 */
	static Marker marker(GoogleMap map, String title) throws Exception {
		for (Marker m : StandInMap.<Marker>onMap(map, "markers")) if (title.equals(m.getTitle())) return m;
		return null;
	}

	// Shows the latest dialog's message and closes it.
	static String dialogMessage() {
		// Asserting isShowing before dismissing means a stale, already-dismissed dialog fails the
		// check instead of being read twice.
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		String text = ((TextView) d.findViewById(android.R.id.message)).getText().toString();
		d.dismiss();
		idle();
		return text;
	}

	// Meridian arc from the equator to latDeg on WGS84 (Simpson's rule), independent of the app's code.
	static double meridianArc(double latDeg) {
		// Simpson's rule needs an even n; the weights run 1, 4, 2, …, 4, 1 over the integrand (1 −
		// e² sin²φ)^−1.5. For 0.005° the integrand is close to 1, so the arc ≈ A(1 − E2)·8.727e-5
		// ≈ 552.9 m.
		int n = 200;
		double h = Math.toRadians(latDeg) / n, s = 0;
		for (int i = 0; i <= n; i++) {
			double sin = Math.sin(i * h);
			s += (i == 0 || i == n ? 1 : i % 2 == 1 ? 4 : 2) * Math.pow(1 - E2 * sin * sin, -1.5);
		}
		return A * (1 - E2) * s * h / 3;
	}

	@Test
	public void linePickerTakesTwoCentresResetsAndExplainsMissingMarkers() throws Exception {
		MapSetLinePoints a = Robolectric.buildActivity(MapSetLinePoints.class).setup().get();
		GoogleMap map = map(a, R.id.map);
		Button save = a.findViewById(R.id.save_points_button);

		// Save with no marker placed yet gives the must-place message.
		click(a, R.id.save_points_button);
		assertEquals(a.getString(R.string.must_place_a_marker), dialogMessage());

		// First point, then reset: back to the start.
		centre(map, 45.5, -73.6);
		click(a, R.id.center_marker_button);
		click(a, R.id.save_points_button);
		assertEquals("Save Point 2", save.getText().toString());
		// Reset clears the markers and returns the button to its first-point label.
		click(a, R.id.reset_points_button);
		assertEquals("Save Point 1", save.getText().toString());
		assertTrue(onMap(map, "markers").isEmpty());
		click(a, R.id.save_points_button);
		assertEquals(a.getString(R.string.must_place_a_marker), dialogMessage());

		centre(map, 45.5, -73.6);
		click(a, R.id.center_marker_button);
		assertEquals("Lat: 45.5°, Lon: -73.6°", ((TextView) a.findViewById(R.id.coordinates)).getText().toString());
		click(a, R.id.save_points_button);
		// Saving a second time without a new marker asks for the end marker.
		click(a, R.id.save_points_button);
		assertEquals(a.getString(R.string.place_end_marker), dialogMessage());
		centre(map, 45.51, -73.55);
		click(a, R.id.center_marker_button);
		// The first polyline's second point tracks the end marker just placed.
		Polyline line = StandInMap.<Polyline>onMap(map, "polylines").get(0);
		assertEquals(new LatLng(45.51, -73.55), line.getPoints().get(1));
		click(a, R.id.save_points_button);

		assertTrue(a.isFinishing());
		// Result code 89021 and the endpoints layout [lat1, lng1, lat2, lng2] are what MainMapTest
		// feeds back from this screen.
		assertEquals(89021, shadowOf(a).getResultCode());
		assertArrayEquals(new double[]{45.5, -73.6, 45.51, -73.55},
				shadowOf(a).getResultIntent().getDoubleArrayExtra("endpoints"), 0);
	}

	@Test
	public void pinPickerShowsTheLineAndReturnsThePin() throws Exception {
		// line_coordinates is laid out as [lat1, lng1, lat2, lng2].
		Intent in = new Intent(ctx(), MapSetPinPoint.class)
				.putExtra("line_coordinates", new double[]{45.5, -73.6, 45.6, -73.5});
		MapSetPinPoint a = Robolectric.buildActivity(MapSetPinPoint.class, in).setup().get();
		GoogleMap map = map(a, R.id.mapfragment);

		// The line's ends are marked and joined, and the camera frames them.
		assertEquals(new LatLng(45.5, -73.6), marker(map, "Point 1").getPosition());
		assertEquals(new LatLng(45.6, -73.5), marker(map, "Point 2").getPosition());
		List<LatLng> path = StandInMap.<Polyline>onMap(map, "polylines").get(0).getPoints();
		// The drawn path has more than its two ends, and it finishes at the second end.
		assertTrue(path.size() > 2);
		assertEquals(new LatLng(45.6, -73.5), path.get(path.size() - 1));
		// The camera target latitude sits midway between 45.5 and 45.6.
		assertEquals(45.55, map.getCameraPosition().target.latitude, 1e-3);

		click(a, R.id.save_pin_point_button);
		assertEquals("Press the marker button to set a point.", dialogMessage());
		assertFalse(a.isFinishing());

		centre(map, 45.57, -73.52);
		click(a, R.id.set_pin_point_button);
		// The default style marks the pin with the reticule.
		Field icon = MapSetPinPoint.class.getDeclaredField("pinIcon");
		icon.setAccessible(true);
		Bitmap pin = (Bitmap) icon.get(a);
		assertEquals(BitmapFactory.decodeResource(a.getResources(), R.drawable.map_point_reticule).getPixel(16, 16),
				pin.getPixel(pin.getWidth() / 2, pin.getHeight() / 2));
		click(a, R.id.save_pin_point_button);
		// 5053 is also the code MainMapTest passes back for a chosen pin.
		assertEquals(5053, shadowOf(a).getResultCode());
		assertArrayEquals(new double[]{45.57, -73.52},
				shadowOf(a).getResultIntent().getDoubleArrayExtra("coordinate_pair"), 0);
	}

	@Test
	public void distanceToAnEquatorLineIsTheMeridianArcInTheChosenUnit() throws Exception {
		// The unit preference must be written before the activity is built, because the first
		// label uses it.
		PreferenceManager.getDefaultSharedPreferences(ctx()).edit().putString("unit_pref", "si").commit();
		// A line along the equator from 10 E to 10.1 E; the point 0.005 degrees north of 10.03 E.
		Intent in = new Intent(ctx(), MapShortestDistanceToLine.class)
				.putExtra("coordinates", new double[]{0, 10.0, 0, 10.1, 0.005, 10.03});
		ActivityController<MapShortestDistanceToLine> c = Robolectric.buildActivity(MapShortestDistanceToLine.class, in).setup();
		MapShortestDistanceToLine a = c.get();
		TextView label = a.findViewById(R.id.distance_text);
		// Polls up to 500 times at 10 ms, about 5 s in all, idling each time so the worker's
		// posted result can reach the label, and stops once the text is non-empty.
		for (int i = 0; i < 500 && label.getText().length() == 0; i++) {
			Thread.sleep(10); // the distance comes from a worker thread
			idle();
		}

		// The equator length is A × 0.1° in radians ≈ 11131.9 m, so the label shows 11.132 km and
		// 553 m.
		double arc = meridianArc(0.005), length = A * Math.toRadians(0.1);
		assertEquals("Distance to RED line = " + Math.round(arc) + " m; Red Line Length = "
				+ Math.round(length) / 1000.0 + " km", label.getText().toString());
		GoogleMap map = map(a, R.id.map);
		LatLng closest = marker(map, "Closest Point").getPosition();
		// The closest point is the foot of the perpendicular: on the equator at the point's own
		// longitude.
		assertEquals(0, closest.latitude, 1e-5);
		assertEquals(10.03, closest.longitude, 1e-5);

		// Other units: the label follows the preference on return to the screen.
		PreferenceManager.getDefaultSharedPreferences(ctx()).edit().putString("unit_pref", "imperial").commit();
		// A pause and resume makes the screen re-read the unit preference.
		c.pause().resume();
		// Miles are rounded to thousandths: 552.87 × 0.621371 ≈ 343.5 gives 0.344 mi, and 11131.9
		// × 0.621371 ≈ 6917 gives 6.917 mi.
		assertEquals("Distance to RED line = " + Math.round(arc * 0.621371) / 1000.0 + " mi; Red Line Length = "
				+ Math.round(length * 0.621371) / 1000.0 + " mi", label.getText().toString());
	}

	@Test
	public void withoutInternetEachScreenOffersTheSettings() {
		// A null active network reads as no connection.
		shadowOf((ConnectivityManager) ctx().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// Each screen is given the extras it needs so that it gets through startup to the
		// connectivity check.
		Intent[] screens = {
				new Intent(ctx(), MapSetLinePoints.class),
				new Intent(ctx(), MapSetPinPoint.class).putExtra("line_coordinates", new double[]{1, 1, 1.1, 1.1}),
				new Intent(ctx(), MapShortestDistanceToLine.class).putExtra("coordinates", new double[]{1, 1, 1, 1.1, 1.1, 1.05})};
		for (Intent in : screens) {
			FragmentActivity a = (FragmentActivity) Robolectric.buildActivity(classOf(in), in).setup().get();
			idle();
			DialogFragment d = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("enbl_inet_dlg");
			// The secondary button opens system settings and removes the dialog fragment, which
			// the null lookup below confirms.
			d.getDialog().findViewById(R.id.btn_secondary).performClick();
			idle();
			assertEquals(Settings.ACTION_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
			assertNull(a.getSupportFragmentManager().findFragmentByTag("enbl_inet_dlg"));
		}
	}

	@SuppressWarnings("unchecked")
	static Class<? extends Activity> classOf(Intent in) {
		try {
			return (Class<? extends Activity>) Class.forName(in.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}
}
