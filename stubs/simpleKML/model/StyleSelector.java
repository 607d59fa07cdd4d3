// Replacement for simpleKML's StyleSelector: KML's abstract StyleSelector, with its id.
package simpleKML.model;

public abstract class StyleSelector {

    private String styleId;

    public String getStyleId() {
        return styleId;
    }

    public void setStyleId(String styleId) {
        this.styleId = styleId;
    }
}
