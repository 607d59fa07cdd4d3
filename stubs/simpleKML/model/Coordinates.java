// Replacement for simpleKML's Coordinates: a KML <coordinates> list ("lon,lat[,alt]" tuples parted by
// whitespace; null when the element is empty).
package simpleKML.model;

import java.util.List;

public class Coordinates {

    private List<Coordinate> list;

    public List<Coordinate> getList() {
        return list;
    }

    public void setList(List<Coordinate> list) {
        this.list = list;
    }
}
