/*
 * Returns the distance in meters between two coordinates via Location.distanceBetween, or 0 when
 * either point is at (0,0) or any coordinate equals 999.
 */
package app.survey;

import android.location.Location;

public abstract class Distance {


    public static double distanceMeters(double lat1, double lng1, double lat2, double lng2) {
        if ((lat1 == 0 && lng1 == 0) || (lat2 == 0 && lng2 == 0) || lat1 == 999 || lng1 == 999 || lat2 == 999 || lng2 == 999) {
            return 0;
        }
        float[] results = new float[1];
        Location.distanceBetween(lat1, lng1, lat2, lng2, results);
        return results[0];
    }

}
