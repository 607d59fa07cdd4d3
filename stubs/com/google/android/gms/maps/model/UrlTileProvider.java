// Stand-in for Google Maps' UrlTileProvider: a tile source of the given tile size in pixels, whose
// subclass names the URL of tile (x, y) at a zoom level.
package com.google.android.gms.maps.model;

import java.net.URL;

public abstract class UrlTileProvider implements TileProvider {

    final int width;
    final int height;

    public UrlTileProvider(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public abstract URL getTileUrl(int x, int y, int zoom);
}
