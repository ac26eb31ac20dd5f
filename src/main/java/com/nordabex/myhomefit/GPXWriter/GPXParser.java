/*
 * Converts between GPX XML and the GPX, Track and Waypoint beans through an in-memory DOM tree.
 * parseGPX loads the whole stream, checks the root and copies each direct trk child, skipping
 * every other top-level element. writeGPX builds a new tree in the GPX 1.1 namespace from the
 * beans and serializes it. Names are matched by local name through localName and children, so
 * prefixed and unprefixed files read alike. Because reading merges segments and keeps only a count
 * of extensions, reading a file and writing it back does not reproduce it exactly.
 */
package com.nordabex.myhomefit.GPXWriter;

import com.nordabex.myhomefit.GPXWriter.Beans.GPX;
import com.nordabex.myhomefit.GPXWriter.Beans.Track;
import com.nordabex.myhomefit.GPXWriter.Beans.Waypoint;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * Liest und schreibt GPX 1.1 Dateien (Tracks mit ihren Punkten).
 */
public class GPXParser {

    private static final String GPX_NAMESPACE = "http://www.topografix.com/GPX/1/1";

    /**
     * Liest die Tracks (trk) einer GPX-Datei; die Punkte aller Segmente eines Tracks werden
     * aneinandergehängt.
     */
    public GPX parseGPX(InputStream in) throws IOException, ParserConfigurationException, SAXException {
        // The factory is not namespace-aware by default, so getLocalName is null on parsed nodes
        // and localName falls back to stripping the prefix.
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = factory.newDocumentBuilder();
        Document doc = builder.parse(in);
        Element root = doc.getDocumentElement();
        // Any root other than gpx returns null rather than throwing.
        if (root == null || !"gpx".equals(localName(root)))
            return null;
        GPX gpx = new GPX();
        // A missing attribute comes back from getAttribute as an empty string, which is stored as
        // is.
        gpx.setVersion(root.getAttribute("version"));
        gpx.setCreator(root.getAttribute("creator"));
        for (Element trk : children(root, "trk")) {
            Track track = new Track();
            ArrayList<Waypoint> points = new ArrayList<>();
            // Fields are read in document order, so a repeated name or cmt overwrites the earlier
            // value.
            for (Element child : children(trk, null)) {
                switch (localName(child)) {
                    case "name": track.setName(child.getTextContent()); break;
                    case "cmt": track.setComment(child.getTextContent()); break;
                    case "desc": track.setDescription(child.getTextContent()); break;
                    case "src": track.setSrc(child.getTextContent()); break;
                    case "type": track.setType(child.getTextContent()); break;
                    case "number":
                        try {
                            // An entry that is not an integer after trimming, such as 2a, leaves
                            // number null.
                            track.setNumber(Integer.valueOf(child.getTextContent().trim()));
                        } catch (NumberFormatException ignored) {
                        }
                        break;
                    // This counts direct child elements, so two entries give 2; a later extensions
                    // element replaces the count.
                    case "extensions": track.setExtensionsParsed(children(child, null).size()); break;
                    case "trkseg":
                        // Segments of 3 and 2 points give 5 points in one list.
                        for (Element trkpt : children(child, "trkpt"))
                            points.add(parseWaypoint(trkpt));
                        break;
                    default:
                        break;
                }
            }
            // A track with no trkseg still gets an empty list, never null.
            track.setTrackPoints(points);
            gpx.addTrack(track);
        }
        return gpx;
    }

    private Waypoint parseWaypoint(Element trkpt) {
        Waypoint waypoint = new Waypoint();
        // A missing or non-numeric lat or lon throws NumberFormatException out of parseGPX, unlike
        // ele and number, whose errors are ignored.
        waypoint.setLatitude(Double.valueOf(trkpt.getAttribute("lat")));
        waypoint.setLongitude(Double.valueOf(trkpt.getAttribute("lon")));
        // With several ele children, the last one that parses wins, and an unparsable one keeps
        // the value before it.
        for (Element ele : children(trkpt, "ele")) {
            try {
                waypoint.setElevation(Double.valueOf(ele.getTextContent().trim()));
            } catch (NumberFormatException ignored) {
            }
        }
        return waypoint;
    }

    /**
     * Schreibt die GPX-Daten als GPX 1.1 in den Stream.
     */
    public void writeGPX(GPX gpx, FileOutputStream out) throws ParserConfigurationException, TransformerException {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element root = doc.createElementNS(GPX_NAMESPACE, "gpx");
        // Version falls back to 1.1 only when null, and creator is left out when null.
        root.setAttribute("version", gpx.getVersion() == null ? "1.1" : gpx.getVersion());
        if (gpx.getCreator() != null)
            root.setAttribute("creator", gpx.getCreator());
        doc.appendChild(root);
        // Null tracks give an empty gpx root. Tracks are written in the set's iteration order.
        if (gpx.getTracks() != null) {
            for (Track track : gpx.getTracks()) {
                Element trk = doc.createElementNS(GPX_NAMESPACE, "trk");
                appendText(doc, trk, "name", track.getName());
                appendText(doc, trk, "cmt", track.getComment());
                appendText(doc, trk, "desc", track.getDescription());
                appendText(doc, trk, "src", track.getSrc());
                appendText(doc, trk, "number", track.getNumber() == null ? null : String.valueOf(track.getNumber()));
                appendText(doc, trk, "type", track.getType());
                // Every track gets exactly one trkseg, even when it has no points.
                Element trkseg = doc.createElementNS(GPX_NAMESPACE, "trkseg");
                if (track.getTrackPoints() != null) {
                    for (Waypoint waypoint : track.getTrackPoints()) {
                        Element trkpt = doc.createElementNS(GPX_NAMESPACE, "trkpt");
                        trkpt.setAttribute("lat", String.valueOf(waypoint.getLatitude()));
                        trkpt.setAttribute("lon", String.valueOf(waypoint.getLongitude()));
                        if (waypoint.getElevation() != null)
                            appendText(doc, trkpt, "ele", String.valueOf(waypoint.getElevation()));
                        trkseg.appendChild(trkpt);
                    }
                }
                trk.appendChild(trkseg);
                root.appendChild(trk);
            }
        }
        // INDENT adds line breaks, and ENCODING sets both the declared and the written encoding.
        // out is not closed here.
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        transformer.transform(new DOMSource(doc), new StreamResult(out));
    }

    private static void appendText(Document doc, Element parent, String name, String text) {
        // A null value omits the element entirely rather than writing an empty one.
        if (text == null)
            return;
        Element element = doc.createElementNS(GPX_NAMESPACE, name);
        element.setTextContent(text);
        parent.appendChild(element);
    }

    private static String localName(Node node) {
        // The greedy pattern cuts everything up to the last colon, so gpx:trk becomes trk.
        return node.getLocalName() != null ? node.getLocalName() : node.getNodeName().replaceFirst("^.*:", "");
    }

    /** Kind-Elemente (nur direkte), optional nur mit diesem Namen */
    private static ArrayList<Element> children(Element parent, String name) {
        ArrayList<Element> result = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            // Text, comments and deeper descendants are skipped, and a null name accepts every
            // direct child element.
            if (node.getNodeType() == Node.ELEMENT_NODE && (name == null || name.equals(localName(node))))
                result.add((Element) node);
        }
        return result;
    }
}
