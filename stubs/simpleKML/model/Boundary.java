// Replacement for simpleKML's Boundary: a Polygon's <outerBoundaryIs>, holding one LinearRing.
package simpleKML.model;

public class Boundary {

    private LinearRing linearRing;

    public LinearRing getLinearRing() {
        return linearRing;
    }

    public void setLinearRing(LinearRing linearRing) {
        this.linearRing = linearRing;
    }
}
