// Stand-in for Google Maps' Polyline: a line on the map (its points, geodesic flag)
// until remove() or GoogleMap.clear() takes it off.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {

    private final List<Polyline> map;
    private List<LatLng> points;
    private final boolean geodesic;

    // Made by GoogleMap.addPolyline: a copy of the options, listed in the map's lines.
    public Polyline(PolylineOptions options, List<Polyline> map) {
        this.map = map;
        points = new ArrayList<>(options.points);
        geodesic = options.geodesic;
    }

    public void remove() {
        map.remove(this);
    }

    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<>(points);
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public boolean isGeodesic() {
        return geodesic;
    }
}
