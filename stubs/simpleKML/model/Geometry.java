// Replacement for simpleKML's Geometry: KML's abstract Geometry (Point, LineString, LinearRing, Polygon).
package simpleKML.model;

public abstract class Geometry {
}
