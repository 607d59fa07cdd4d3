// Stand-in for Google Maps' TileOverlay: a tile layer on the map (its provider) until
// remove() or GoogleMap.clear() takes it off. No tiles are fetched or drawn.
package com.google.android.gms.maps.model;

import java.util.List;

public final class TileOverlay {

    private final List<TileOverlay> map;
    private final TileProvider tileProvider;

    // Made by GoogleMap.addTileOverlay: a copy of the options, listed in the map's overlays.
    public TileOverlay(TileOverlayOptions options, List<TileOverlay> map) {
        this.map = map;
        tileProvider = options.tileProvider;
    }

    public void remove() {
        map.remove(this);
    }
}
