// Stand-in for Google Maps' Polygon: a filled shape on the map (its outline points) until remove() or
// GoogleMap.clear() takes it off.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polygon {

    private final List<Polygon> map;
    private List<LatLng> points;

    // Made by GoogleMap.addPolygon: a copy of the options, listed in the map's polygons.
    public Polygon(PolygonOptions options, List<Polygon> map) {
        this.map = map;
        points = new ArrayList<>(options.points);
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
}
