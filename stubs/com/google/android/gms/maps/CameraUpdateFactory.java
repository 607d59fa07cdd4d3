// Stand-in for Google Maps' CameraUpdateFactory: camera changes to a point, a zoom, both, or the closest
// view that fits a LatLngBounds inside a width x height box less padding (Web Mercator).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Unlike the library, whose factory methods throw until the Maps SDK is initialised, this stub
 * builds camera updates at any time.
 */
public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLng(LatLng latLng) {
        return new CameraUpdate(c -> new CameraPosition(latLng, c.zoom, c.tilt, c.bearing));
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(c -> new CameraPosition(latLng, zoom, c.tilt, c.bearing));
    }

    public static CameraUpdate zoomTo(float zoom) {
        return new CameraUpdate(c -> new CameraPosition(c.target, zoom, c.tilt, c.bearing));
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        return new CameraUpdate(c -> {
            if (width <= 2 * padding || height <= 2 * padding) {
                throw new IllegalStateException("View size is too small after padding is applied.");
            }
            double west = Projection.worldX(bounds.southwest.longitude);
            double east = Projection.worldX(bounds.northeast.longitude);
            if (east < west) east += 1; // the box crosses the antimeridian
            double top = Projection.worldY(bounds.northeast.latitude);
            double bottom = Projection.worldY(bounds.southwest.latitude);
            double zoom = Math.min(log2((width - 2.0 * padding) / (256 * (east - west))),
                    log2((height - 2.0 * padding) / (256 * (bottom - top))));
            LatLng centre = new LatLng(Projection.latitude((top + bottom) / 2), Projection.longitude((west + east) / 2));
            return new CameraPosition(centre, (float) zoom, c.tilt, c.bearing);
        });
    }

    private static double log2(double x) {
        return Math.log(x) / Math.log(2);
    }
}
