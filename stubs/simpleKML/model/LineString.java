// Replacement for simpleKML's LineString: a KML <LineString> (an open path of coordinates).
package simpleKML.model;

public class LineString extends Geometry {

    private Coordinates coordinates;

    public Coordinates getCoordinates() {
        return coordinates;
    }

    public void setCoordinates(Coordinates coordinates) {
        this.coordinates = coordinates;
    }
}
