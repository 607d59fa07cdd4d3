// Replacement for simpleKML's IconStyle: a KML <IconStyle> with its Icon.
package simpleKML.model;

public class IconStyle {

    private Icon icon;

    public Icon getIcon() {
        return icon;
    }

    public void setIcon(Icon icon) {
        this.icon = icon;
    }
}
