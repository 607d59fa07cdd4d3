// Replacement for simpleKML's LinearRing: a KML <LinearRing> (a closed path of coordinates).
package simpleKML.model;

public class LinearRing extends Geometry {

    private Coordinates coordinates;

    public Coordinates getCoordinates() {
        return coordinates;
    }

    public void setCoordinates(Coordinates coordinates) {
        this.coordinates = coordinates;
    }
}
