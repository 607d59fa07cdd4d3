// Stand-in for Google Maps' TileProvider: the source of a tile overlay's images. The stand-in draws no
// tiles, so it asks nothing of a provider (its getTile/Tile are left out).
package com.google.android.gms.maps.model;

public interface TileProvider {
}
