package com.nordabex.myhomefit.BackgroundTask;

import com.nordabex.myhomefit.Fields.ProgramTrack;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;

import java.util.ArrayList;

/**
 * Diese Klasse ist nur ein Utility Wrapper für die Umwandlung Programm Tracks nach BarLineData Records
 *
 */
public class BarLineData_Wrapper {
    public ArrayList<ProgramTrack> programTracks;
    /**
     * Both entry lists must be created by the caller; the chart tasks only append to them and
     * never check for null.
     */
    public ArrayList<BarEntry> entriesBar;
    public ArrayList<Entry> entriesLine;
    public double maxLine;
    public double maxBar;
    public double basisElevation;
}
