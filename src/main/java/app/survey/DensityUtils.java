package app.survey;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

/*
 * Utility class for unit conversions, screen pixel density and map tile coordinates
 */
public abstract class DensityUtils {

	/*
	 * meters to miles
	 */
public static double metersToMiles(double meters) {
	return meters * 0.000621371;
}

	/*
	 * meters to kilometers
	 */
public static double metersToKilometers(double meters) {
	return meters/1000; 
}

	/*
	 * meters to feet
	 */
public static double metersToFeet(double meters){
	return metersToMiles(meters) * 5280;
}

	/*
	 * square meters to square feet
	 */
public static double squareMetersToSquareFeet(double squareMeters){
	return squareMeters * 10.7639; 
}

	/*
	 * square meters to square miles
	 */
public static double squareMetersToSquareMiles(double squareMeters){
	return squareMeters * 3.86102e-07; 
}

	/*
	 * convert 'device independent pixels' (dp) to 'pixels' (px)
	 */
public static int dpToPixels(float dp, Context context){
	 Resources r = context.getResources();
	 DisplayMetrics metrics = r.getDisplayMetrics();
	 int dpi = metrics.densityDpi;
	 float screenDensity = dpi / 160f;
	 float pixels = dp * screenDensity;
	 return Math.round(pixels); 
 }

	/*
	 * longitude of the west edge of a web mercator tile column
	 */
public static double tileXToLongitude(int x, int zoom) {
    return x / Math.pow(2.0, zoom) * 360.0 - 180;
}

	/*
	 * latitude of the north edge of a web mercator tile row
	 */
public static double tileYToLatitude(int y, int zoom) {
    double n = Math.PI - (2.0 * Math.PI * y) / Math.pow(2.0, zoom);
    return Math.toDegrees(Math.atan(Math.sinh(n)));
}

}
