package com.torlenex.android.landcalculator;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import org.gavaghan.geodesy.Ellipsoid;
import org.gavaghan.geodesy.GlobalCoordinates;
import org.gavaghan.geodesy.GeodeticCalculator;

import java.util.ArrayList;

import app.survey.Distance;

public abstract class GeoUtils {

    // Holds the computed values and the generated path points
    public static class PathResult {
        public double[] values;      // distance to the snapped point, its latitude and longitude, tap-to-end distance
        public ArrayList<LatLng> points;
        public PathResult(double[] values, ArrayList<LatLng> points) {
            this.values = values;
            this.points = points;
        }
    }

    // Points from start to end, with intermediate points every 1500 m along the geodesic
    public static ArrayList<LatLng> buildPathPoints(LatLng startPoint, LatLng endPoint) {
        ArrayList<LatLng> array = new ArrayList<>();
        array.add(startPoint);

        Location location1 = new Location("");
        location1.setLatitude(startPoint.latitude);
        location1.setLongitude(startPoint.longitude);
        Location location2 = new Location("");
        location2.setLatitude(endPoint.latitude);
        location2.setLongitude(endPoint.longitude);

        double distance = Distance.distanceMeters(startPoint.latitude, startPoint.longitude, endPoint.latitude, endPoint.longitude);
        double bearing = location1.bearingTo(location2);

        GeodeticCalculator calculator = new GeodeticCalculator();
        double[] endBearing = new double[1];

        double max = distance / 1500d;
        max = Math.floor(max) - 1d;

        for (int i = 0; i < max; i++) {
            GlobalCoordinates gp = new GlobalCoordinates(array.get(i).latitude, array.get(i).longitude);
            GlobalCoordinates dest = calculator.calculateEndingGlobalCoordinates(Ellipsoid.WGS84, gp, bearing, 1500d, endBearing);
            LatLng ll = new LatLng(dest.getLatitude(), dest.getLongitude());
            array.add(ll);
            bearing = endBearing[0];
        }
        array.add(endPoint);
        return array;
    }

    /**
     * Builds the path from the tap point to the end point, then narrows that segment by
     * repeated halving toward the side nearer the accuracy point.
     * Returned values: distance from the accuracy point to the snapped point, the snapped
     * point's latitude and longitude, and the original tap-to-end distance.
     * Returned points include the intermediate points along the tap-to-end path.
     */
    public static PathResult buildSplitPath(double accuracyLat, double accuracyLng,
                                            double tapLat, double tapLng,
                                            double endLat, double endLng) {

        // Distances
        double distanceTapToEnd = Distance.distanceMeters(tapLat, tapLng, endLat, endLng);
        double distanceAccuracyToTap = Distance.distanceMeters(accuracyLat, accuracyLng, tapLat, tapLng);
        double distanceAccuracyToEnd = Distance.distanceMeters(accuracyLat, accuracyLng, endLat, endLng);

        // -----------------------------
        // 1) Build the tap-to-end path
        // -----------------------------
        ArrayList<LatLng> path = new ArrayList<>();

        // Add tap point
        path.add(new LatLng(tapLat, tapLng));

        // Geometry original (tap→end)
        Location startLoc = new Location("");
        startLoc.setLatitude(tapLat);
        startLoc.setLongitude(tapLng);

        Location endLoc = new Location("");
        endLoc.setLatitude(endLat);
        endLoc.setLongitude(endLng);

        double bearing = startLoc.bearingTo(endLoc);
        GeodeticCalculator calculator = new GeodeticCalculator();
        double[] bearingOut = new double[1];

        double segments = Math.floor(distanceTapToEnd / 1500d) - 1d;

        for (int i = 0; i < segments; i++) {
            GlobalCoordinates gp = new GlobalCoordinates(path.get(i).latitude, path.get(i).longitude);
            GlobalCoordinates res = calculator.calculateEndingGlobalCoordinates(Ellipsoid.WGS84, gp, bearing, 1500d, bearingOut);
            LatLng ll = new LatLng(res.getLatitude(), res.getLongitude());
            path.add(ll);
            bearing = bearingOut[0];
        }

        // add end point
        path.add(new LatLng(endLat, endLng));

        // 2) Halve the segment until its ends are within 0.1 of each other
        double remaining = distanceTapToEnd;
        while (remaining > 0.1) {

            double[] mid = midpoint(tapLat, tapLng, endLat, endLng);

            if (distanceAccuracyToTap <= distanceAccuracyToEnd) {
                // Start is nearer: move END to the midpoint
                endLat = mid[0];
                endLng = mid[1];
            } else {
                // End is nearer: move START to the midpoint
                tapLat = mid[0];
                tapLng = mid[1];
            }

            // Recompute distances from the accuracy point to both ends
            distanceAccuracyToTap = Distance.distanceMeters(accuracyLat, accuracyLng, tapLat, tapLng);
            distanceAccuracyToEnd = Distance.distanceMeters(accuracyLat, accuracyLng, endLat, endLng);

            remaining = Distance.distanceMeters(tapLat, tapLng, endLat, endLng);
        }

        double[] data = new double[4];
        data[0] = distanceAccuracyToTap;
        data[1] = tapLat;
        data[2] = tapLng;
        data[3] = distanceTapToEnd;
        return new PathResult(data, path);
    }


    // Midpoint of the geodesic between two points
    public static double[] midpoint(double lat1, double lon1,
                                    double lat2, double lon2) {

        double[] endBearing = new double[1];

        double distance = Distance.distanceMeters(lat1, lon1, lat2, lon2);
        double halfDistance = distance / 2d;

        GeodeticCalculator calculator = new GeodeticCalculator();
        Location location1 = new Location("foo");
        location1.setLatitude(lat1);
        location1.setLongitude(lon1);
        Location location2 = new Location("foo");
        location2.setLatitude(lat2);
        location2.setLongitude(lon2);

        double bearing = location1.bearingTo(location2);
        GlobalCoordinates gp1 = new GlobalCoordinates(lat1, lon1);
        GlobalCoordinates gpMidpoint = calculator.calculateEndingGlobalCoordinates(Ellipsoid.WGS84, gp1, bearing, halfDistance, endBearing);

        return new double[]{gpMidpoint.getLatitude(), gpMidpoint.getLongitude()};
    }
}
