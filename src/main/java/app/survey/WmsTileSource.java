/*
 * Supplies map tiles by building a WMS image URL for each tile from its Web Mercator bounds.
 */
package app.survey;

import java.net.MalformedURLException;
import java.net.URL;

import com.google.android.gms.maps.model.UrlTileProvider;

public class WmsTileSource extends UrlTileProvider {

    private String baseUrl;

    public WmsTileSource(int minZoom, int maxZoom, String baseUrl) {
        super(minZoom, maxZoom);
        this.baseUrl = baseUrl;
    }

    // Appends the bounding box of the tile and the image parameters to the WMS request
    @Override
    public URL getTileUrl(int x, int y, int zoom) {
        try {
            // baseUrl must end just where the bounding box value begins. The box is west, south,
            // east, north with commas encoded as %2C, and y+1 gives the south edge because rows
            // grow southward; for example, zoom 0 tile 0,0 spans -180 to 180 in longitude.
            return new URL(baseUrl
                    + DensityUtils.tileXToLongitude(x, zoom) + "%2C" + DensityUtils.tileYToLatitude(y + 1, zoom)
                    + "%2C" + DensityUtils.tileXToLongitude(x + 1, zoom) + "%2C" + DensityUtils.tileYToLatitude(y, zoom)
                    + "&WIDTH=256&HEIGHT=256&FORMAT=image/png");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        // A null return tells the tile provider there is no tile for this position.
        return null;
    }

}
