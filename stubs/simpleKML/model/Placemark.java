// Replacement for simpleKML's Placemark: a KML <Placemark> and its geometries (null when it has none).
package simpleKML.model;

import java.util.List;

public class Placemark extends Feature {

    private List<Geometry> geometryList;

    public List<Geometry> getGeometryList() {
        return geometryList;
    }

    public void setGeometryList(List<Geometry> geometryList) {
        this.geometryList = geometryList;
    }
}
