/*
 * Holds one training program as a Serializable value object: metadata fields, an optional tag
 * list, a list of ProgramExtProgramItem segments and an optional list of ProgramTrack route
 * points. getProgramDataLevel and getProgramDataIncline flatten the segment list into float
 * arrays, one entry per segment in list order. copyTo pushes this program's state into another
 * instance through its setters. It duplicates the tag and track lists, so adding, removing or
 * editing track points on the copy leaves this instance unchanged. The lists start null and may be
 * set back to null, but the segment list must be set before either array getter is called.
 */
package com.nordabex.myhomefit.Fields;

import com.nordabex.myhomefit.Activity.ProgramExtEditor.ProgramExtProgramItem;

import java.io.Serializable;
import java.util.ArrayList;

public class Program implements Serializable {

    public static final int TEST_FREERIDE = 1;
    public static final int TEST_STEPTEST = 2;

    private long id = 0;
    private ProgramTyp typ = ProgramTyp.Manuell;
    private boolean fixedProgram = false;
    private String name = "";
    private String notice = "";
    private String dateiName = "";
    private String originalData;;
    private String author = "";
    private long folderID = -1;
    private int testTyp;
    private boolean hasLevel;
    private boolean hasIncline;

    /**
     * All three lists are null until a setter fills them. copyTo passes null through for each of
     * them, so a null list is a valid state everywhere except in the two array getters.
     */
    private ArrayList <String> programTags =null;  //Verschlagwortung
    private ArrayList <ProgramExtProgramItem> programExtProgramItems = null;
    private ArrayList <ProgramTrack> programDataTrack = null;

    /**
     * Written through setCRCforChart and read through getProgramCRCforChart. It appears in neither
     * toString nor copyTo.
     */
    private float programCRCforChart = 0;

    @Override
    public String toString() {
        return "Program{" +
                "id=" + id +
                ", typ=" + typ +
                ", fixedProgram=" + fixedProgram +
                ", name='" + name + '\'' +
                ", notice='" + notice + '\'' +
                ", dateiName='" + dateiName + '\'' +
                ", originalData='" + originalData + '\'' +
                ", author='" + author + '\'' +
                ", folderID='" + folderID + '\'' +
                ", testTyp=" + testTyp +
                ", hasLevel=" + hasLevel +
                ", hasIncline=" + hasIncline +
                '}';
    }


    /**
     * Overwrites the target through its setters. fixedProgram, folderID and programCRCforChart are
     * not transferred, so the target keeps its own values for them. Strings and scalars are
     * assigned directly, and the lists are handled below.
     */
    public void copyTo (Program copy){
        copy.setId(id);
        copy.setTyp(typ);
        copy.setName(name);
        copy.setNotice(notice);
        copy.setAuthor(author);
        copy.setDateiName(dateiName);
        copy.setHasLevel(hasLevel);
        copy.setHasIncline(hasIncline);
        copy.setTestTyp(testTyp);
        copy.setOriginalData(originalData);
        // The copy gets a new list holding the same String elements, so adding or removing tags on
        // one side does not show on the other.
        if (programTags != null)
            copy.setProgramTags( new ArrayList<>(programTags) );
        else
            copy.setProgramTags(null);

        // Each point is rebuilt from its getters, so the copy holds separate ProgramTrack objects,
        // and only the LatLng reference is shared between the two.
        if (programDataTrack != null) {
            ArrayList<ProgramTrack> trackList = new ArrayList<>();
            for (int i=0; i<programDataTrack.size(); i++)
                trackList.add( new ProgramTrack(programDataTrack.get(i).getSteigungInProzent(), programDataTrack.get(i).getDistance(), programDataTrack.get(i).getElevation(), programDataTrack.get(i).getLevel_incline(), programDataTrack.get(i).getLatLng() ));

            copy.setProgramDataTrack(trackList);
        } else
            copy.setProgramDataTrack(null);

        // Duplicating the segments is left to ProgramExtProgramItem.copyTo, which receives the
        // list even when it is null.
        copy.setProgramExtItems( ProgramExtProgramItem.copyTo(programExtProgramItems) );
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Produces one float per segment from its basis level, in list order; for example, segments
     * with basis levels 3, 5 and 4 give {3, 5, 4}. An empty list gives an empty array, and a null
     * list fails with NullPointerException on size().
     */
    public float[] getProgramDataLevel() {
        int i = 0;
        float rc[] = new float[programExtProgramItems.size()];

        for (ProgramExtProgramItem item: programExtProgramItems) {
            rc[i] = item.getBasisLevel();
            i++;
        }
        return rc;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ProgramTyp getTyp() {
        return typ;
    }

    public void setTyp(ProgramTyp typ) {
        this.typ = typ;
    }


    /**
     * Walks the segments the same way as getProgramDataLevel but reads basis incline, so the two
     * arrays line up index by index with the segment list.
     */
    public float[] getProgramDataIncline() {
        int i = 0;
        float rc[] = new float[programExtProgramItems.size()];

        for (ProgramExtProgramItem item: programExtProgramItems) {
            rc[i] = item.getBasisIncline();
            i++;
        }
        return rc;
    }

    public String getDateiName() {
        return dateiName;
    }

    public void setDateiName(String dateiName) {
        this.dateiName = dateiName;
    }

    public ArrayList<ProgramTrack> getProgramDataTrack() { return programDataTrack;}

    public void setProgramDataTrack(ArrayList<ProgramTrack> programDataTrack) {this.programDataTrack = programDataTrack;}

    public float getProgramCRCforChart() {return programCRCforChart;  }

    public void  setCRCforChart(float programCRCforChart) {
        this.programCRCforChart = programCRCforChart;
    }

    public String getNotice() {
        return notice;
    }

    public void setNotice(String notice) {
        this.notice = notice;
    }

    public  int getTestTyp() {
        return testTyp;
    }

    public  void setTestTyp(int testtyp) {
        this.testTyp = testtyp;
    }

    public boolean hasLevel() {
        return hasLevel;
    }

    public void setHasLevel(boolean hasLevel) {
        this.hasLevel = hasLevel;
    }

    public boolean hasIncline() {
        return hasIncline;
    }

    public void setHasIncline(boolean hasIncline) {
        this.hasIncline = hasIncline;
    }


    public ArrayList<ProgramExtProgramItem> getProgramExtItems() {
        return programExtProgramItems;
    }

    public void setProgramExtItems(ArrayList<ProgramExtProgramItem> programExtProgramItems) {
        this.programExtProgramItems = programExtProgramItems;
    }

    public boolean isFixedProgram() {
        return fixedProgram;
    }

    public void setFixedProgram(boolean fixedProgram) {
        this.fixedProgram = fixedProgram;
    }

    public String getOriginalData() {  return originalData;  }

    public void setOriginalData(String originalData) {
        this.originalData = originalData;
    }

    public String getAuthor() {return author;}

    public void setAuthor(String author) { this.author = author;}

    public ArrayList<String> getProgramTags() {
        return programTags;
    }

    public void setProgramTags(ArrayList<String> programTags) {
        this.programTags = programTags;
    }

    public long getFolderID() {
        return folderID;
    }

    public void setFolderID(long folderID) {
        this.folderID = folderID;
    }

}
