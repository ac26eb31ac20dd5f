/*
 * Plain holder for one built-in map entry: name, notice, date and GPX file base name.
 * ProgramMapsListFragment fills it, and ProgramMapsAdapter and the fragment's click handler read
 * it.
 */
package com.nordabex.myhomefit.Activity.ProgramList;

public class ProgramMapsListItem {

    private String Name;
    private String Notice;
    private String mDate;
    /**
     * Base file name without extension; startTarget in ProgramMapsListFragment appends ".gpx".
     */
    private String gpxDateiname;

    public String getName() {
        return Name;
    }

    public void setName(String Name) {
        this.Name = Name;
    }

    public String getDate() {
        return mDate;
    }

    public void setDate(String Date) {
        this.mDate = Date;
    }

    public String getNotice() {
        return Notice;
    }

    public void setNotice(String Notice) {
        this.Notice = Notice;
    }

    public String getGpxDateiname() {
        return gpxDateiname;
    }

    public void setGpxDateiname(String gpxDateiname) {
        this.gpxDateiname = gpxDateiname;
    }
}
