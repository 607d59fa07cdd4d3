// Replacement for simpleKML's Serializer: writes the model as KML 2.2 text (escaped, UTF-8) and reads back,
// with the platform's DOM parser, what the importer uses (names, author, data, lines, polygon rings); read
// throws an IOException on a file that is not well-formed XML, whose root is not <kml>, or whose numbers
// don't parse.
package simpleKML;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import simpleKML.model.Boundary;
import simpleKML.model.Coordinate;
import simpleKML.model.Coordinates;
import simpleKML.model.Data;
import simpleKML.model.Document;
import simpleKML.model.ExtendedData;
import simpleKML.model.Feature;
import simpleKML.model.Geometry;
import simpleKML.model.Kml;
import simpleKML.model.LineString;
import simpleKML.model.LinearRing;
import simpleKML.model.Placemark;
import simpleKML.model.Point;
import simpleKML.model.Polygon;
import simpleKML.model.Style;
import simpleKML.model.StyleSelector;

public class Serializer {

    private static final String KML_NS = "http://www.opengis.net/kml/2.2";
    private static final String ATOM_NS = "http://www.w3.org/2005/Atom";

    // ---- writing ----

    public void write(Kml kml, File file) throws IOException {
        try (Writer out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file),
                StandardCharsets.UTF_8))) {
            out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            out.write("<kml xmlns=\"" + KML_NS + "\" xmlns:atom=\"" + ATOM_NS + "\">\n");
            writeFeature(out, kml.getFeature(), 1);
            out.write("</kml>\n");
        }
    }

    private static void writeFeature(Writer out, Feature feature, int depth) throws IOException {
        if (feature == null) return;
        // Any feature that is not a Document is written as a Placemark element, whereas
        // simpleKML's own Serializer writes each Feature subclass under its own element.
        String tag = feature instanceof Document ? "Document" : "Placemark";
        open(out, depth, tag, null);
        element(out, depth + 1, "name", feature.getName());
        if (feature instanceof Document && ((Document) feature).getAuthor() != null) {
            open(out, depth + 1, "atom:author", null);
            element(out, depth + 2, "atom:name", ((Document) feature).getAuthor());
            close(out, depth + 1, "atom:author");
        }
        element(out, depth + 1, "description", feature.getDescription());
        element(out, depth + 1, "styleUrl", feature.getStyleUrl());
        if (feature instanceof Document && ((Document) feature).getStyleSelector() != null) {
            for (StyleSelector selector : ((Document) feature).getStyleSelector()) {
                if (selector instanceof Style) writeStyle(out, (Style) selector, depth + 1);
            }
        }
        ExtendedData extendedData = feature.getExtendedData();
        if (extendedData != null && extendedData.getDataList() != null) {
            open(out, depth + 1, "ExtendedData", null);
            for (Data data : extendedData.getDataList()) {
                open(out, depth + 2, "Data", data.getName());
                element(out, depth + 3, "value", data.getValue());
                close(out, depth + 2, "Data");
            }
            close(out, depth + 1, "ExtendedData");
        }
        if (feature instanceof Document && ((Document) feature).getFeatureList() != null) {
            for (Feature child : ((Document) feature).getFeatureList()) {
                writeFeature(out, child, depth + 1);
            }
        }
        if (feature instanceof Placemark && ((Placemark) feature).getGeometryList() != null) {
            for (Geometry geometry : ((Placemark) feature).getGeometryList()) writeGeometry(out, geometry, depth + 1);
        }
        close(out, depth, tag);
    }

    private static void writeStyle(Writer out, Style style, int depth) throws IOException {
        indent(out, depth);
        out.write(style.getStyleId() == null ? "<Style>\n"
                : "<Style id=\"" + escape(style.getStyleId(), true) + "\">\n");
        if (style.getIconStyle() != null) {
            open(out, depth + 1, "IconStyle", null);
            if (style.getIconStyle().getIcon() != null) {
                open(out, depth + 2, "Icon", null);
                element(out, depth + 3, "href", style.getIconStyle().getIcon().getHref());
                close(out, depth + 2, "Icon");
            }
            close(out, depth + 1, "IconStyle");
        }
        if (style.getLineStyle() != null) {
            open(out, depth + 1, "LineStyle", null);
            element(out, depth + 2, "color", style.getLineStyle().getColor());
            Float width = style.getLineStyle().getWidth();
            element(out, depth + 2, "width", width == null ? null : width.toString());
            close(out, depth + 1, "LineStyle");
        }
        if (style.getPolyStyle() != null) {
            open(out, depth + 1, "PolyStyle", null);
            element(out, depth + 2, "color", style.getPolyStyle().getColor());
            close(out, depth + 1, "PolyStyle");
        }
        close(out, depth, "Style");
    }

    /**
     * Geometries other than Point, LineString, LinearRing and Polygon, such as MultiGeometry,
     * produce no output here, unlike simpleKML, which serializes every geometry in its model; a
     * Polygon also gets only its outer boundary.
     */
    private static void writeGeometry(Writer out, Geometry geometry, int depth) throws IOException {
        if (geometry instanceof Point) {
            Point point = (Point) geometry;
            open(out, depth, "Point", null);
            // extrude is a KML boolean
            element(out, depth + 1, "extrude", point.getExtrude() == null ? null
                    : point.getExtrude() != 0 ? "1" : "0");
            element(out, depth + 1, "altitudeMode", point.getAltitudeMode());
            if (point.getCoordinates() != null) {
                element(out, depth + 1, "coordinates", tuple(point.getCoordinates()));
            }
            close(out, depth, "Point");
        } else if (geometry instanceof LineString) {
            open(out, depth, "LineString", null);
            writeCoordinates(out, ((LineString) geometry).getCoordinates(), depth + 1);
            close(out, depth, "LineString");
        } else if (geometry instanceof LinearRing) {
            open(out, depth, "LinearRing", null);
            writeCoordinates(out, ((LinearRing) geometry).getCoordinates(), depth + 1);
            close(out, depth, "LinearRing");
        } else if (geometry instanceof Polygon) {
            open(out, depth, "Polygon", null);
            Boundary outer = ((Polygon) geometry).getOuterBoundaryIs();
            if (outer != null) {
                open(out, depth + 1, "outerBoundaryIs", null);
                if (outer.getLinearRing() != null) writeGeometry(out, outer.getLinearRing(), depth + 2);
                close(out, depth + 1, "outerBoundaryIs");
            }
            close(out, depth, "Polygon");
        }
    }

    private static void writeCoordinates(Writer out, Coordinates coordinates, int depth) throws IOException {
        if (coordinates == null || coordinates.getList() == null) return;
        StringBuilder text = new StringBuilder();
        for (Coordinate coordinate : coordinates.getList()) {
            if (text.length() > 0) text.append(' ');
            text.append(tuple(coordinate));
        }
        element(out, depth, "coordinates", text.toString());
    }

    private static String tuple(Coordinate c) {
        return plain(c.getLongitude()) + "," + plain(c.getLatitude()) + "," + plain(c.getAltitude());
    }

    /** A number without exponent (KML readers expect plain decimals). */
    private static String plain(double value) {
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }

    private static void indent(Writer out, int depth) throws IOException {
        for (int i = 0; i < depth; i++) out.write("  ");
    }

    /** Opens an element; a non-null name is written as its name attribute (Data). */
    private static void open(Writer out, int depth, String tag, String nameAttribute) throws IOException {
        indent(out, depth);
        out.write(nameAttribute == null ? "<" + tag + ">\n"
                : "<" + tag + " name=\"" + escape(nameAttribute, true) + "\">\n");
    }

    private static void close(Writer out, int depth, String tag) throws IOException {
        indent(out, depth);
        out.write("</" + tag + ">\n");
    }

    /** A text-only element; nothing is written for a null value. */
    private static void element(Writer out, int depth, String tag, String value) throws IOException {
        if (value == null) return;
        indent(out, depth);
        out.write("<" + tag + ">" + escape(value, false) + "</" + tag + ">\n");
    }

    private static String escape(String s, boolean attribute) {
        StringBuilder b = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': b.append("&amp;"); break;
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '"': b.append("&quot;"); break;
                case '\r': b.append("&#13;"); break;
                case '\n': b.append(attribute ? "&#10;" : "\n"); break;
                case '\t': b.append(attribute ? "&#9;" : "\t"); break;
                default:
                    // characters XML 1.0 cannot carry are left out
                    if (c >= 0x20 && c != 0xFFFE && c != 0xFFFF) b.append(c);
            }
        }
        return b.toString();
    }

    // ---- reading ----

    public Kml read(InputStream in) throws IOException {
        org.w3c.dom.Document dom;
        try (InputStream stream = in) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            dom = builder.parse(stream);
        } catch (ParserConfigurationException | SAXException e) {
            throw new IOException("Not a well-formed XML file", e);
        }
        Element root = dom.getDocumentElement();
        if (!"kml".equals(name(root))) {
            throw new IOException("Not a KML file: the root element is <" + root.getNodeName() + ">");
        }
        Kml kml = new Kml();
        try {
            for (Element child : children(root)) {
                Feature feature = readFeature(child);
                if (feature != null) {
                    kml.setFeature(feature);
                    break;
                }
            }
        } catch (NumberFormatException e) {
            throw new IOException("Bad number in KML file: " + e.getMessage(), e);
        }
        return kml;
    }

    /** A Document or Placemark; other features (Folder, overlays...) are not modelled: null. */
    private static Feature readFeature(Element element) throws IOException {
        // Only Document and Placemark become features. A Folder, and every Placemark inside it, is
        // dropped because null is returned and the caller skips it, whereas simpleKML's model has
        // a Folder class that its Serializer reads.
        Feature feature;
        if ("Document".equals(name(element))) feature = new Document();
        else if ("Placemark".equals(name(element))) feature = new Placemark();
        else return null;
        List<Feature> features = new ArrayList<>();
        List<Geometry> geometries = new ArrayList<>();
        for (Element child : children(element)) {
            String tag = name(child);
            if ("name".equals(tag)) {
                feature.setName(child.getTextContent());
            } else if ("ExtendedData".equals(tag)) {
                feature.setExtendedData(readExtendedData(child));
            } else if (feature instanceof Document) {
                if ("author".equals(tag)) {
                    Element authorName = child(child, "name");
                    ((Document) feature).setAuthor((authorName != null ? authorName : child).getTextContent());
                } else {
                    Feature inner = readFeature(child);
                    if (inner != null) features.add(inner);
                }
            } else {
                // In a Placemark, only LineString and Polygon children yield anything. Point,
                // MultiGeometry, description and styleUrl fall through readGeometry unread, so a
                // file read here and written back loses them; simpleKML binds these to its model.
                readGeometry(child, geometries);
            }
        }
        if (feature instanceof Document) {
            ((Document) feature).setFeatureList(features.isEmpty() ? null : features);
        } else {
            ((Placemark) feature).setGeometryList(geometries.isEmpty() ? null : geometries);
        }
        return feature;
    }

    // The geometries the importer reads: a line, or a polygon's outer ring.
    private static void readGeometry(Element element, List<Geometry> geometries) throws IOException {
        String tag = name(element);
        if ("LineString".equals(tag)) {
            LineString lineString = new LineString();
            lineString.setCoordinates(readCoordinates(child(element, "coordinates")));
            geometries.add(lineString);
        } else if ("Polygon".equals(tag)) {
            Polygon polygon = new Polygon();
            // Only the first outerBoundaryIs and its first LinearRing are read, and
            // innerBoundaryIs holes are ignored, although simpleKML's own Polygon carries inner
            // boundaries.
            Element outer = child(element, "outerBoundaryIs");
            if (outer != null) {
                Boundary boundary = new Boundary();
                Element ring = child(outer, "LinearRing");
                if (ring != null) boundary.setLinearRing(readLinearRing(ring));
                polygon.setOuterBoundaryIs(boundary);
            }
            geometries.add(polygon);
        }
    }

    private static LinearRing readLinearRing(Element element) throws IOException {
        LinearRing linearRing = new LinearRing();
        linearRing.setCoordinates(readCoordinates(child(element, "coordinates")));
        return linearRing;
    }

    /** "lon,lat[,alt]" tuples parted by whitespace; null without the element, a null list when empty. */
    private static Coordinates readCoordinates(Element element) throws IOException {
        if (element == null) return null;
        Coordinates coordinates = new Coordinates();
        String text = element.getTextContent().trim();
        if (text.isEmpty()) return coordinates;
        List<Coordinate> list = new ArrayList<>();
        for (String tuple : text.split("\\s+")) {
            String[] parts = tuple.split(",");
            if (parts.length < 2 || parts.length > 3) {
                throw new IOException("Bad KML coordinate: " + tuple);
            }
            list.add(new Coordinate(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]),
                    parts.length == 3 ? Double.parseDouble(parts[2]) : 0d));
        }
        coordinates.setList(list);
        return coordinates;
    }

    private static ExtendedData readExtendedData(Element element) {
        ExtendedData extendedData = new ExtendedData();
        List<Data> list = new ArrayList<>();
        for (Element child : children(element)) {
            if (!"Data".equals(name(child))) continue;
            Data data = new Data();
            data.setName(child.hasAttribute("name") ? child.getAttribute("name") : null);
            Element value = child(child, "value");
            data.setValue(value == null ? null : value.getTextContent());
            list.add(data);
        }
        extendedData.setDataList(list.isEmpty() ? null : list);
        return extendedData;
    }

    private static String name(Element element) {
        return element.getLocalName() != null ? element.getLocalName() : element.getNodeName();
    }

    private static List<Element> children(Element parent) {
        List<Element> list = new ArrayList<>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) list.add((Element) node);
        }
        return list;
    }

    private static Element child(Element parent, String tag) {
        for (Element child : children(parent)) {
            if (tag.equals(name(child))) return child;
        }
        return null;
    }
}
