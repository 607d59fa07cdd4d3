// Replacement for simpleKML's Icon: a KML <Icon> and its href.
package simpleKML.model;

public class Icon {

    private String href;

    public String getHref() {
        return href;
    }

    public void setHref(String href) {
        this.href = href;
    }
}
