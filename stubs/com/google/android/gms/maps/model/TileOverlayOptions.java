// Stand-in for Google Maps' TileOverlayOptions: the tile provider a tile overlay is made from; the z-index
// only orders drawings, and nothing is drawn.
package com.google.android.gms.maps.model;

public final class TileOverlayOptions {

    TileProvider tileProvider;

    public TileOverlayOptions tileProvider(TileProvider tileProvider) {
        this.tileProvider = tileProvider;
        return this;
    }

    public TileOverlayOptions zIndex(float zIndex) {
        return this;
    }
}
