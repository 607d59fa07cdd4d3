// Replacement for simpleKML's Coordinate: one KML position, longitude, latitude and altitude.
package simpleKML.model;

public class Coordinate {

    private final double longitude;
    private final double latitude;
    private final double altitude;

    public Coordinate(double longitude, double latitude, double altitude) {
        this.longitude = longitude;
        this.latitude = latitude;
        this.altitude = altitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getAltitude() {
        return altitude;
    }
}
