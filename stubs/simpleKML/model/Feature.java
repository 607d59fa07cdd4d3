// Replacement for simpleKML's Feature: KML's abstract Feature (name, description, styleUrl, ExtendedData).
package simpleKML.model;

/**
 * Holds only four of KML's Feature elements; visibility, Snippet and others get no field here.
 */
public abstract class Feature {

    private String name;
    private String description;
    private String styleUrl;
    private ExtendedData extendedData;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getStyleUrl() {
        return styleUrl;
    }

    public void setStyleUrl(String styleUrl) {
        this.styleUrl = styleUrl;
    }

    public ExtendedData getExtendedData() {
        return extendedData;
    }

    public void setExtendedData(ExtendedData extendedData) {
        this.extendedData = extendedData;
    }
}
