/*
 * Mutable holder for the fields of one trk element and its points; GPXParser fills it when reading
 * and reads it back when writing. The points of all segments share one list, so segment boundaries
 * are lost and writeGPX puts them all into a single trkseg.
 */
package com.nordabex.myhomefit.GPXWriter.Beans;

import java.util.ArrayList;

/**
 * Ein GPX-Track (trk) mit seinen Angaben und den Punkten aller Segmente.
 */
public class Track {

    private String name;
    private String comment;
    private String description;
    private String src;
    /**
     * This is boxed so that an absent or unparsable number stays null, and writeGPX then leaves
     * the number element out.
     */
    private Integer number;
    private String type;
    /**
     * Only the count of the extensions' direct child elements is kept, not their content, and
     * writeGPX writes no extensions.
     */
    private int extensionsParsed;
    private ArrayList<Waypoint> trackPoints;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getSrc() {
        return src;
    }

    public void setSrc(String src) {
        this.src = src;
    }

    public Integer getNumber() {
        return number;
    }

    public void setNumber(Integer number) {
        this.number = number;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /** Anzahl der gelesenen Einträge unter extensions */
    public int getExtensionsParsed() {
        return extensionsParsed;
    }

    public void setExtensionsParsed(int extensionsParsed) {
        this.extensionsParsed = extensionsParsed;
    }

    public ArrayList<Waypoint> getTrackPoints() {
        return trackPoints;
    }

    public void setTrackPoints(ArrayList<Waypoint> trackPoints) {
        this.trackPoints = trackPoints;
    }
}
