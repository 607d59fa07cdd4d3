// Replacement for simpleKML's Polygon: a KML <Polygon> with its outer boundary.
package simpleKML.model;

public class Polygon extends Geometry {

    private Boundary outerBoundaryIs;

    public Boundary getOuterBoundaryIs() {
        return outerBoundaryIs;
    }

    public void setOuterBoundaryIs(Boundary outerBoundaryIs) {
        this.outerBoundaryIs = outerBoundaryIs;
    }
}
