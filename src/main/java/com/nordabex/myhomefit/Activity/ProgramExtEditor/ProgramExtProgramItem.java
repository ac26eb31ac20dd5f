/*
 * Holds one segment of a training program and copies lists of such segments. Each item carries an
 * extent (BereichTyp/BereichWert), a target kind with two FTP values and two target values, two
 * monitoring slots, base incline, level and watt, a position, and editor state (layout type,
 * selection). Three of the five constructors fill in defaults and delegate to the sixteen-argument
 * one. Only the eighteen-argument constructor also sets the text events and FTP test type, and
 * copyTo uses it to rebuild items. ProgramFTPHelper sums BereichWert as seconds, scales FTPwert1/2
 * by 0.01 or percent/100, writes Zielwert1/2 and looks for ftpTestTyp 1.
 */
package com.nordabex.myhomefit.Activity.ProgramExtEditor;

import com.nordabex.myhomefit.Fields.ProgramBereichTyp;
import com.nordabex.myhomefit.Fields.ProgramMonitoringTyp;
import com.nordabex.myhomefit.Fields.ProgramTextEvent;
import com.nordabex.myhomefit.Fields.ProgramZielTyp;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Implements Serializable with no custom hooks and no transient fields, so default serialization
 * writes every field, including the text event list and the Selected flag.
 */
public class ProgramExtProgramItem implements Serializable{

    /**
     * Layout codes kept in Layout_Type. The two constructors without a layout parameter and copyTo
     * always use LAYOUT_NORMAL. The short constructor, the sixteen- and eighteen-argument
     * constructors and setLayout_Type take the caller's value without any range check.
     */
    public static final int LAYOUT_LEER            = 0;
    public static final int LAYOUT_SMALL_WITH_NEIGUNG = 1;
    public static final int LAYOUT_SMALL_NORMAL    = 2;
    public static final int LAYOUT_NORMAL          = 3;


    private ProgramBereichTyp BereichTyp;
    private float BereichWert;
    private ProgramZielTyp ZielTyp;
    private float FTPwert1;
    /**
     * Target values. setWattInProgramFTPItems overwrites both with FTPwert1/2 times percent/100.
     * They are not recomputed when FTPwert1/2 change later through the setters.
     */
    private float Zielwert1;
    private float FTPwert2;
    private float Zielwert2;
    private ProgramMonitoringTyp MonitoringTyp1;
    private float MonitoringWert1;
    private ProgramMonitoringTyp MonitoringTyp2;
    private float MonitoringWert2;
    private float BasisIncline;
    private float BasisLevel;
    private float BasisWatt;
    private int AktuellePos;


    private int Layout_Type;
    /**
     * No constructor sets this, so every new item starts unselected. copyTo does not carry it over
     * either.
     */
    private boolean Selected;
    /**
     * Stays 0 unless the eighteen-argument constructor or the setter changes it. ProgramFTPHelper
     * treats the value 1 as the FTP test segment when summing start and end times.
     */
    private int ftpTestTyp;
    /**
     * Null unless given to the eighteen-argument constructor or the setter. copyTo keeps a null
     * list null rather than turning it into an empty one.
     */
    private ArrayList<ProgramTextEvent> programTextEvents;

    // KURZ leerer Eintrag
    public ProgramExtProgramItem(int layout_Type, ProgramBereichTyp bereichTyp, float bereichWert, ProgramZielTyp zielTyp, float FTPWert1, float appUserLeveValue, float basisLeve, int aktuellePos) {
        // By argument position, the value passed as FTPWert1 is stored in both Zielwert1 and
        // Zielwert2, while FTPwert1 and FTPwert2 become 0. appUserLeveValue lands in BasisIncline
        // and basisLeve in BasisLevel. BasisWatt is 0 and both monitoring slots are Undefiniert
        // with value 0.
        this(
             layout_Type,
             bereichTyp,
             bereichWert,
             zielTyp,
             0,
             FTPWert1,
             0,
             FTPWert1,
             ProgramMonitoringTyp.Undefiniert,
             0,
             ProgramMonitoringTyp.Undefiniert,
             0,
             appUserLeveValue,
             basisLeve,
             0,
             aktuellePos);
    }

    // Langer Eintrag ohne BasisInc und Level
    public ProgramExtProgramItem(ProgramBereichTyp bereichTyp, float bereichWert, ProgramZielTyp zielTyp, float FTPWert1, float zielWert1,  float FTPWert2, float zielWert2, ProgramMonitoringTyp monitoringTyp1, float monitoringWert1, ProgramMonitoringTyp monitoringTyp2, float monitoringWert2) {
        // Fills the base values with fixed defaults: BasisIncline 0, BasisLevel 1, BasisWatt 0,
        // AktuellePos 0, with layout LAYOUT_NORMAL.
        this(  LAYOUT_NORMAL,
               bereichTyp,
               bereichWert,
               zielTyp,
               FTPWert1,
               zielWert1,
               FTPWert2,
               zielWert2,
               monitoringTyp1,
               monitoringWert1,
               monitoringTyp2,
               monitoringWert2,
               0,
               1,
               0,
               0);
    }

    // Langer Eintrag
    public ProgramExtProgramItem(ProgramBereichTyp bereichTyp, float bereichWert, ProgramZielTyp zielTyp, float FTPWert1, float zielWert1,  float FTPWert2, float zielWert2, ProgramMonitoringTyp monitoringTyp1, float monitoringWert1, ProgramMonitoringTyp monitoringTyp2, float monitoringWert2, float basisIncline, float basisLevel, float basisWatt, int aktuellePos) {
        // Like the constructor above but takes the base values and position from the caller; the
        // layout is still fixed to LAYOUT_NORMAL.
        this(  LAYOUT_NORMAL,
                 bereichTyp,
                 bereichWert,
                 zielTyp,
                 FTPWert1,
                 zielWert1,
                 FTPWert2,
                 zielWert2,
                 monitoringTyp1,
                 monitoringWert1,
                 monitoringTyp2,
                 monitoringWert2,
                 basisIncline,
                 basisLevel,
                 basisWatt,
                 aktuellePos);
    }

    /**
     * Assigns each argument to its field one to one. programTextEvents stays null, ftpTestTyp
     * stays 0 and Selected stays false.
     */
    public ProgramExtProgramItem(int layout_Type, ProgramBereichTyp bereichTyp, float bereichWert, ProgramZielTyp zielTyp, float FTPWert1, float zielWert1,  float FTPWert2, float zielWert2, ProgramMonitoringTyp monitoringTyp1, float monitoringWert1, ProgramMonitoringTyp monitoringTyp2, float monitoringWert2, float basisIncline, float basisLevel, float basisWatt, int aktuellePos) {
        Layout_Type = layout_Type;
        BereichTyp = bereichTyp;
        BereichWert = bereichWert;
        ZielTyp = zielTyp;
        FTPwert1 = FTPWert1;
        Zielwert1 = zielWert1;
        FTPwert2 = FTPWert2;
        Zielwert2 = zielWert2;
        MonitoringTyp1 = monitoringTyp1;
        MonitoringWert1 = monitoringWert1;
        MonitoringTyp2 = monitoringTyp2;
        MonitoringWert2 = monitoringWert2;
        BasisIncline = basisIncline;
        BasisLevel = basisLevel;
        BasisWatt = basisWatt;
        AktuellePos = aktuellePos;
    }

    /**
     * Stores the list reference exactly as passed, so the caller and this item share one list.
     * copyTo avoids that sharing by handing in a freshly built list.
     */
    public ProgramExtProgramItem(int layout_Type, ProgramBereichTyp bereichTyp, float bereichWert, ProgramZielTyp zielTyp, float FTPWert1, float zielWert1,  float FTPWert2, float zielWert2, ProgramMonitoringTyp monitoringTyp1, float monitoringWert1, ProgramMonitoringTyp monitoringTyp2, float monitoringWert2, ArrayList<ProgramTextEvent>  programTextEvents, float basisIncline, float basisLevel, float basisWatt, int ftpTyp, int aktuellePos) {
        Layout_Type = layout_Type;
        BereichTyp = bereichTyp;
        BereichWert = bereichWert;
        ZielTyp = zielTyp;
        FTPwert1 = FTPWert1;
        Zielwert1 = zielWert1;
        FTPwert2 = FTPWert2;
        Zielwert2 = zielWert2;
        MonitoringTyp1 = monitoringTyp1;
        MonitoringWert1 = monitoringWert1;
        MonitoringTyp2 = monitoringTyp2;
        MonitoringWert2 = monitoringWert2;
        this.programTextEvents = programTextEvents;
        BasisIncline = basisIncline;
        BasisLevel = basisLevel;
        BasisWatt = basisWatt;
        setFtpTestTyp(ftpTyp);
        AktuellePos = aktuellePos;
    }



    /**
     * Builds a new list with new items, one per source item in the same order. A null input
     * returns null and an empty input returns an empty list. Enum values are shared with the
     * source. Text events are rebuilt one by one, so the copy can be edited without touching the
     * source lists.
     */
    public static ArrayList<ProgramExtProgramItem> copyTo(ArrayList<ProgramExtProgramItem> fromProgramItems){
        ArrayList<ProgramExtProgramItem> toProgramItems = null;


        if(fromProgramItems != null){
            toProgramItems = new ArrayList<>();
            for (ProgramExtProgramItem fromItem: fromProgramItems) {

                // An item without events keeps null in the copy, matching the source.
                ArrayList<ProgramTextEvent> toProgramTextEvents = null;
                if(fromItem.getProgramTextEvents() != null){
                    toProgramTextEvents = new ArrayList<>();
                    for (ProgramTextEvent fromTextEvent: fromItem.getProgramTextEvents()) {
                        // Each event is rebuilt from its offset, duration and text getters only.
                        ProgramTextEvent toTextEvent = new ProgramTextEvent(fromTextEvent.getTimeOffset(),
                                                                            fromTextEvent.getTimeDuration(),
                                                                            fromTextEvent.getTextEvent());
                        toProgramTextEvents.add(toTextEvent);
                    }
                }

                // The layout is forced to LAYOUT_NORMAL whatever the source had. Selected is not
                // passed, so every copy starts unselected.
                ProgramExtProgramItem toItem = new ProgramExtProgramItem(
                        LAYOUT_NORMAL,
                        fromItem.getBereichTyp(),
                        fromItem.getBereichWert(),
                        fromItem.getZielTyp(),
                        fromItem.getFTPwert1(),
                        fromItem.getZielwert1(),
                        fromItem.getFTPwert2(),
                        fromItem.getZielwert2(),
                        fromItem.getMonitoringTyp1(),
                        fromItem.getMonitoringWert1(),
                        fromItem.getMonitoringTyp2(),
                        fromItem.getMonitoringWert2(),
                        toProgramTextEvents,
                        fromItem.getBasisIncline(),
                        fromItem.getBasisLevel(),
                        fromItem.getBasisWatt(),
                        fromItem.getFtpTestTyp(),
                        fromItem.getAktuellePos()
                );
                toProgramItems.add(toItem);
            }
        }
        return toProgramItems;
    }

    @Override
    public String toString() {
        // The output leaves out Layout_Type, Selected, ftpTestTyp and the text events, and uses
        // the prefix "ProgramExtItem".
        return "ProgramExtItem{" +
                "BereichTyp=" + BereichTyp +
                ", BereichWert=" + BereichWert +
                ", ZielTyp=" + ZielTyp +
                ", FTPwert1=" + FTPwert1 +
                ", Zielwert1=" + Zielwert1 +
                ", FTPwert2=" + FTPwert2 +
                ", Zielwert2=" + Zielwert2 +
                ", MonitoringTyp1=" + MonitoringTyp1 +
                ", MonitoringWert1=" + MonitoringWert1 +
                ", MonitoringTyp2=" + MonitoringTyp2 +
                ", MonitoringWert2=" + MonitoringWert2 +
                ", BasisIncline=" + BasisIncline +
                ", BasisLevel=" + BasisLevel +
                ", BasisWatt=" + BasisWatt +
                ", AktuellePos=" + AktuellePos +
                '}';
    }

    public ProgramBereichTyp getBereichTyp() {
        return BereichTyp;
    }

    public void setBereichTyp(ProgramBereichTyp bereichTyp) {
        BereichTyp = bereichTyp;
    }

    public float getBereichWert() {
        return BereichWert;
    }

    public void setBereichWert(float bereichWert) {
        BereichWert = bereichWert;
    }

    public ProgramZielTyp getZielTyp() {
        return ZielTyp;
    }

    public void setZielTyp(ProgramZielTyp zielTyp) {
        ZielTyp = zielTyp;
    }

    public float getFTPwert1() {
        return FTPwert1;
    }

    public void setFTPwert1(float FTPwert1) {
        this.FTPwert1 = FTPwert1;
    }

    public float getZielwert1() {
        return Zielwert1;
    }

    public void setZielwert1(float zielwert1) {
        Zielwert1 = zielwert1;
    }

    public float getFTPwert2() {
        return FTPwert2;
    }

    public void setFTPwert2(float FTPwert2) {
        this.FTPwert2 = FTPwert2;
    }

    public float getZielwert2() {
        return Zielwert2;
    }

    public void setZielwert2(float zielwert2) {
        Zielwert2 = zielwert2;
    }

    public ProgramMonitoringTyp getMonitoringTyp1() {
        return MonitoringTyp1;
    }

    public void setMonitoringTyp1(ProgramMonitoringTyp monitoringTyp1) {
        MonitoringTyp1 = monitoringTyp1;
    }

    public float getMonitoringWert1() {
        return MonitoringWert1;
    }

    public void setMonitoringWert1(float monitoringWert1) {
        MonitoringWert1 = monitoringWert1;
    }

    public ProgramMonitoringTyp getMonitoringTyp2() {
        return MonitoringTyp2;
    }

    public void setMonitoringTyp2(ProgramMonitoringTyp monitoringTyp2) {
        MonitoringTyp2 = monitoringTyp2;
    }

    public float getMonitoringWert2() {
        return MonitoringWert2;
    }

    public void setMonitoringWert2(float monitoringWert2) {
        MonitoringWert2 = monitoringWert2;
    }

    public float getBasisWatt() {
        return BasisWatt;
    }

    public void setBasisWatt(float basisWatt) {
        BasisWatt = basisWatt;
    }

    public float getBasisLevel() {
        return BasisLevel;
    }

    public void setBasisLevel(float basisLevel) {
        BasisLevel = basisLevel;
    }

    public int getAktuellePos() {
        return AktuellePos;
    }

    public void setAktuellePos(int aktuellePos) {
        AktuellePos = aktuellePos;
    }

    public float getBasisIncline() {
        return BasisIncline;
    }

    public void setBasisIncline(float basisIncline) {
        BasisIncline = basisIncline;
    }

    public int getLayout_Type() {
        return Layout_Type;
    }

    public void setLayout_Type(int layout_Type) {
        Layout_Type = layout_Type;
    }

    public boolean isSelected() {
        return Selected;
    }

    public void setSelected(boolean selected) {
        Selected = selected;
    }

    /**
     * Returns the stored list itself, so changes made through it change this item; use copyTo for
     * an independent copy.
     */
    public ArrayList<ProgramTextEvent> getProgramTextEvents() {
        return programTextEvents;
    }

    public void setProgramTextEvents(ArrayList<ProgramTextEvent> programTextEvents) {
        this.programTextEvents = programTextEvents;
    }

    public int getFtpTestTyp() {
        return ftpTestTyp;
    }

    /**
     * ProgramFTPHelper's start and end searches stop at the first item whose value here is 1.
     */
    public void setFtpTestTyp(int ftpTestTyp) {
        this.ftpTestTyp = ftpTestTyp;
    }
}
