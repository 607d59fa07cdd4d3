// Replacement for simpleKML's Point: a KML <Point> with one coordinate, extrude and altitudeMode.
package simpleKML.model;

public class Point extends Geometry {

    private Coordinate coordinates;
    private Integer extrude;
    private String altitudeMode;

    public Coordinate getCoordinates() {
        return coordinates;
    }

    public void setCoordinates(Coordinate coordinates) {
        this.coordinates = coordinates;
    }

    public Integer getExtrude() {
        return extrude;
    }

    public void setExtrude(Integer extrude) {
        this.extrude = extrude;
    }

    public String getAltitudeMode() {
        return altitudeMode;
    }

    public void setAltitudeMode(String altitudeMode) {
        this.altitudeMode = altitudeMode;
    }
}
