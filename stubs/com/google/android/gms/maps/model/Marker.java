// Stand-in for Google Maps' Marker: a marker on the map (position, title, snippet) until remove() or
// GoogleMap.clear() takes it off. No marker or info window is drawn.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

    private final List<Marker> map;
    private final LatLng position;
    private final String title;
    private String snippet;

    // Made by GoogleMap.addMarker: a copy of the options, listed in the map's markers.
    public Marker(MarkerOptions options, List<Marker> map) {
        this.map = map;
        position = options.position;
        title = options.title;
        snippet = options.snippet;
    }

    public void remove() {
        map.remove(this);
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public void setInfoWindowAnchor(float u, float v) {
    }
}
