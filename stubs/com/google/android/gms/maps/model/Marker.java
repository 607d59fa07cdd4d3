// Stand-in for Google Maps' Marker: a marker on the map (position, title, snippet, icon, anchors,
// rotation, visibility, info window shown or not) until remove() or GoogleMap.clear() takes it off.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

    private final List<Marker> map;
    private final LatLng position;
    private final String title;
    private String snippet;
    private final BitmapDescriptor icon;
    private final float anchorU, anchorV, rotation;
    private float infoWindowAnchorU = 0.5f, infoWindowAnchorV = 0f;
    private final boolean flat;
    private boolean visible = true;
    private boolean infoWindowShown;

    // Made by GoogleMap.addMarker: a copy of the options, listed in the map's markers.
    public Marker(MarkerOptions options, List<Marker> map) {
        this.map = map;
        position = options.position;
        title = options.title;
        snippet = options.snippet;
        icon = options.icon == null ? BitmapDescriptorFactory.defaultMarker() : options.icon;
        anchorU = options.anchorU;
        anchorV = options.anchorV;
        rotation = options.rotation;
        flat = options.flat;
    }

    public void remove() {
        map.remove(this);
        infoWindowShown = false;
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
        infoWindowAnchorU = u;
        infoWindowAnchorV = v;
    }

    public float getRotation() {
        return rotation;
    }

    public boolean isFlat() {
        return flat;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        infoWindowShown &= visible;
    }

    public void showInfoWindow() {
        infoWindowShown = visible && title != null && map.contains(this);
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }
}
