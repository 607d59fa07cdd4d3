// Replacement for simpleKML's Kml: the <kml> root, holding one top-level Feature.
package simpleKML.model;

public class Kml {

    private Feature feature;

    public Feature getFeature() {
        return feature;
    }

    public void setFeature(Feature feature) {
        this.feature = feature;
    }
}
