/*
 * Mutable Serializable record of a track's stored parameters, read and written through plain
 * getters and setters that check nothing, so every value is kept exactly as given. Only the four
 * level fields start with values of their own; the other numbers start at 0, the boolean at false
 * and the strings at null until set.
 */
package com.nordabex.myhomefit.Fields;

import java.io.Serializable;

/**
 * Kenndaten eines Tracks (GPX / Maps Programm): Name, Datei, Ordner, Strecke, Höhen, Anstiege und die
 * Level, mit denen die Steigungen des Tracks auf das Gerät umgerechnet werden.
 */
public class TrackParameter implements Serializable {

    /**
     * No serialVersionUID is declared, so adding, removing or retyping any field changes the
     * implicit one, and objects serialized before the change no longer deserialize.
     */
    private long uid;
    private String name;
    private String notice;
    private String fileName;
    private long folderID;
    private boolean intern;
    private double distance;
    private double minElevation;
    private double baseElevation;
    private double maxElevation;
    /**
     * The defaults give levels from 1 to 20 in steps of 1, with base level 1. The setters do not
     * keep min ≤ base ≤ max or a step above 0, so whoever sets them must keep that order.
     */
    private float minLevel = 1f;
    private float baseLevel = 1f;
    private float maxLevel = 20f;
    private float stepLevel = 1f;
    /**
     * The two incline values are stored independently of the elevation fields; nothing here
     * derives one from the other.
     */
    private double positivIncline;
    private double negativIncline;
    /**
     * This starts at 0 and changes only through setCountNoElevation; nothing here counts points.
     */
    private int countNoElevation;
    /**
     * The setter stores any long as given, with no conversion between time zones or units.
     */
    private long importDateTimeUTC;

    public long getUid() {
        return uid;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNotice() {
        return notice;
    }

    public void setNotice(String notice) {
        this.notice = notice;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public long getFolderID() {
        return folderID;
    }

    public void setFolderID(long folderID) {
        this.folderID = folderID;
    }

    public boolean isIntern() {
        return intern;
    }

    public void setIntern(boolean intern) {
        this.intern = intern;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public double getMinElevation() {
        return minElevation;
    }

    public void setMinElevation(double minElevation) {
        this.minElevation = minElevation;
    }

    public double getBaseElevation() {
        return baseElevation;
    }

    public void setBaseElevation(double baseElevation) {
        this.baseElevation = baseElevation;
    }

    public double getMaxElevation() {
        return maxElevation;
    }

    public void setMaxElevation(double maxElevation) {
        this.maxElevation = maxElevation;
    }

    public float getMinLevel() {
        return minLevel;
    }

    public void setMinLevel(float minLevel) {
        this.minLevel = minLevel;
    }

    public float getBaseLevel() {
        return baseLevel;
    }

    public void setBaseLevel(float baseLevel) {
        this.baseLevel = baseLevel;
    }

    public float getMaxLevel() {
        return maxLevel;
    }

    public void setMaxLevel(float maxLevel) {
        this.maxLevel = maxLevel;
    }

    public float getStepLevel() {
        return stepLevel;
    }

    public void setStepLevel(float stepLevel) {
        this.stepLevel = stepLevel;
    }

    public double getPositivIncline() {
        return positivIncline;
    }

    public void setPositivIncline(double positivIncline) {
        this.positivIncline = positivIncline;
    }

    public double getNegativIncline() {
        return negativIncline;
    }

    public void setNegativIncline(double negativIncline) {
        this.negativIncline = negativIncline;
    }

    public int getCountNoElevation() {
        return countNoElevation;
    }

    public void setCountNoElevation(int countNoElevation) {
        this.countNoElevation = countNoElevation;
    }

    public long getImportDateTimeUTC() {
        return importDateTimeUTC;
    }

    public void setImportDateTimeUTC(long importDateTimeUTC) {
        this.importDateTimeUTC = importDateTimeUTC;
    }
}
