// Replacement for simpleKML's Document: a KML <Document> with its atom:author, styles and features
// (lists are null when the file has none).
package simpleKML.model;

import java.util.List;

public class Document extends Feature {

    private String author;
    private List<StyleSelector> styleSelector;
    private List<Feature> featureList;

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public List<StyleSelector> getStyleSelector() {
        return styleSelector;
    }

    public void setStyleSelector(List<StyleSelector> styleSelector) {
        this.styleSelector = styleSelector;
    }

    public List<Feature> getFeatureList() {
        return featureList;
    }

    public void setFeatureList(List<Feature> featureList) {
        this.featureList = featureList;
    }
}
