package app.survey;

import java.net.MalformedURLException;
import java.net.URL;

import com.google.android.gms.maps.model.UrlTileProvider;

public class XyzTileSource extends UrlTileProvider {

    private String urlTemplate;

    public XyzTileSource(int width, int height, String urlTemplate) {
        super(width, height);
        this.urlTemplate = urlTemplate;
    }

    // Fills the zoom level and the tile's column and row into the {z}/{x}/{y} template
    @Override
    public URL getTileUrl(int x, int y, int zoom) {
        try {
            return new URL(urlTemplate.replace("{z}", String.valueOf(zoom))
                    .replace("{x}", String.valueOf(x)).replace("{y}", String.valueOf(y)));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return null;
    }

}
