// Replacement for simpleKML's Style: a KML <Style id=".."> with icon, line and polygon styles.
package simpleKML.model;

public class Style extends StyleSelector {

    private IconStyle iconStyle;
    private LineStyle lineStyle;
    private PolyStyle polyStyle;

    public IconStyle getIconStyle() {
        return iconStyle;
    }

    public void setIconStyle(IconStyle iconStyle) {
        this.iconStyle = iconStyle;
    }

    public LineStyle getLineStyle() {
        return lineStyle;
    }

    public void setLineStyle(LineStyle lineStyle) {
        this.lineStyle = lineStyle;
    }

    public PolyStyle getPolyStyle() {
        return polyStyle;
    }

    public void setPolyStyle(PolyStyle polyStyle) {
        this.polyStyle = polyStyle;
    }
}
