// Replacement for simpleKML's PolyStyle: a KML <PolyStyle>, colour (aabbggrr).
package simpleKML.model;

public class PolyStyle {

    private String color;

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }
}
