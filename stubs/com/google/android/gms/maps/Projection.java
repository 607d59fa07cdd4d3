// Stand-in for Google Maps' Projection: a snapshot of the camera on a view of the given size, turning
// screen pixels into LatLng and back by Web Mercator (a world of 256 * 2^zoom px, target at the centre).
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {

    private final double centreX, centreY, scale;
    private final int width, height;

    Projection(CameraPosition camera, int width, int height) {
        centreX = worldX(camera.target.longitude);
        centreY = worldY(camera.target.latitude);
        scale = 256 * Math.pow(2, camera.zoom);
        this.width = width;
        this.height = height;
    }

    public LatLng fromScreenLocation(Point point) {
        double x = centreX + (point.x - width / 2.0) / scale;
        double y = centreY + (point.y - height / 2.0) / scale;
        return new LatLng(latitude(Math.max(0, Math.min(1, y))), longitude(x));
    }

    public Point toScreenLocation(LatLng location) {
        double dx = worldX(location.longitude) - centreX;
        dx -= Math.floor(dx + 0.5); // the nearer way round the world
        double dy = worldY(location.latitude) - centreY;
        return new Point((int) Math.round(width / 2.0 + dx * scale), (int) Math.round(height / 2.0 + dy * scale));
    }

    // World coordinates in [0, 1]: x eastward from 180 W, y southward from 85.05 N.
    static double worldX(double longitude) {
        return (longitude + 180) / 360;
    }

    static double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double longitude(double x) {
        return x * 360 - 180;
    }

    static double latitude(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }
}
