// Replacement for simpleKML's Data: one KML <Data name=".."><value>..</value></Data> pair.
package simpleKML.model;

public class Data {

    private String name;
    private String value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
