/*
 * Plain holder for the contents of a GPX document. tracks is null until setTracks or the first
 * addTrack. As a HashSet, it keeps no order and, because Track defines no equals, drops only a
 * second add of the same instance.
 */
package com.nordabex.myhomefit.GPXWriter.Beans;

import java.util.HashSet;

/**
 * Inhalt einer GPX-Datei: Version, Ersteller und die Tracks.
 */
public class GPX {

    private String version;
    private String creator;
    private HashSet<Track> tracks;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public HashSet<Track> getTracks() {
        return tracks;
    }

    public void setTracks(HashSet<Track> tracks) {
        this.tracks = tracks;
    }

    /** Track anfügen (Parser) */
    public void addTrack(Track track) {
        // Creating the set here lets the parser add tracks without calling setTracks first.
        if (tracks == null)
            tracks = new HashSet<>();
        tracks.add(track);
    }
}
