package app.survey;

import static java.lang.Math.PI;
import static java.lang.Math.abs;
import static java.lang.Math.atan2;
import static java.lang.Math.cos;
import static java.lang.Math.sin;
import static java.lang.Math.tan;
import static java.lang.Math.toRadians;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

/*
*  Calculates the surface area of a polygon on the Earth's surface.
 */
public abstract class PolygonArea {

    // Returns the unsigned surface area; surfaceArea() keeps the sign, which depends on
    // the direction of the polygon (i.e. clockwise versus counter-clockwise)
    public static double polygonArea(List<LatLng> vertices) {
        return abs(surfaceArea(vertices));
    }


    public static double surfaceArea(List<LatLng> vertices) {
        return ringArea(vertices, 6371009);
    }


    static double ringArea(List<LatLng> vertices, double radius) {
        if (vertices.size() < 3) {
            return 0;
        }

        double total = 0;
        LatLng prev = vertices.get(vertices.size() - 1);
        double prevTanLat = tan((PI / 2 - toRadians(prev.latitude)) / 2);
        double prevLng = toRadians(prev.longitude);

        for (LatLng point: vertices) {
            double tanLat = tan((PI / 2 - toRadians(point.latitude)) / 2);
            double lng = toRadians(point.longitude);
            total += triangleExcess(tanLat, lng, prevTanLat, prevLng);
            prevTanLat = tanLat;
            prevLng = lng;
        }
        return total * (radius * radius);
    }



    // Signed area on the unit sphere of the triangle formed by an edge and the pole
    private static double triangleExcess(double tanLat1, double lng1, double tanLat2, double lng2) {
        double deltaLng = lng1 - lng2;
        double t = tanLat1 * tanLat2;
        return 2 * atan2(t * sin(deltaLng), 1 + t * cos(deltaLng));
    }
}
