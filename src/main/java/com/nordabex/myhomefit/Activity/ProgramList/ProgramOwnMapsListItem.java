/*
 * Value object for one imported track row. fromCursor fills it from the track_* columns and
 * formats the import timestamp like ProgramListItem does. Elevations are kept as raw maximum,
 * minimum and base values, and ProgramOwnMapsCursorAdapter computes the differences. getDate and
 * getmDate, like setDate and setmDate, read and write the same mDate field.
 */
package com.nordabex.myhomefit.Activity.ProgramList;

import android.database.Cursor;

import com.nordabex.myhomefit.Utility.MyLog;

import java.util.Date;

import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class ProgramOwnMapsListItem {

    private String Name;
    private String mDate;
    private String Notice;
    /**
     * Track distance in whole metres, read straight from track_distance.
     */
    private int mDistanceInMeter;
    /**
     * Holds the maximum elevation, not a difference. The adapter subtracts mBase to get the climb.
     */
    private int mIncrease;
    /**
     * Holds the minimum elevation. The adapter subtracts mBase, which gives a negative value when
     * the minimum is below the base.
     */
    private int mDecrease;
    private int mBase;

    /**
     * Reads only the cursor's current row. A bad timestamp is logged and leaves the date null. The
     * other column reads sit outside the try, so their failures reach the caller.
     */
    public static ProgramOwnMapsListItem fromCursor(Cursor cursor) {

        final ProgramOwnMapsListItem programOwnMapsListItem = new ProgramOwnMapsListItem();

        LocalDate localDate = null;

        try {
            Date date = new Date();
            // Read as milliseconds since the epoch and turned into a local date in the default
            // time zone, then formatted in the locale's medium style.
            date.setTime(cursor.getLong(cursor.getColumnIndex("track_import_datetime_utc")));
            localDate = LocalDate.fromDateFields(date);
        } catch (Exception ex) {
            MyLog.error(ex.getMessage());
        }

        final DateTimeFormatter fmt = DateTimeFormat.mediumDate();
        if (localDate != null) {
            programOwnMapsListItem.setDate(localDate.toString(fmt));
        }

        programOwnMapsListItem.setName(cursor.getString(cursor.getColumnIndex("track_name")));
        programOwnMapsListItem.setNotice(cursor.getString(cursor.getColumnIndex("track_notice")));
        programOwnMapsListItem.setmDistanceInMeter(cursor.getInt(cursor.getColumnIndex("track_distance")));
        // Columns are read in the order max, base, min. Each setter is independent, so the order
        // does not matter.
        programOwnMapsListItem.setmIncrease(cursor.getInt(cursor.getColumnIndex("track_max_elevation")));
        programOwnMapsListItem.setmBase(cursor.getInt(cursor.getColumnIndex("track_base_elevation")));
        programOwnMapsListItem.setmDecrease(cursor.getInt(cursor.getColumnIndex("track_min_elevation")));

        return programOwnMapsListItem;
    }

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

    public int getmDistanceInMeter() {
        return mDistanceInMeter;
    }

    public void setmDistanceInMeter(int mDistanceInMeter) {
        this.mDistanceInMeter = mDistanceInMeter;
    }

    /**
     * Same field as getDate, so both getters always return the same value.
     */
    public String getmDate() {
        return mDate;
    }

    public void setmDate(String mDate) {
        this.mDate = mDate;
    }

    public int getmIncrease() {
        return mIncrease;
    }

    public void setmIncrease(int mIncrease) {
        this.mIncrease = mIncrease;
    }

    public int getmDecrease() {
        return mDecrease;
    }

    public void setmDecrease(int mDecrease) {
        this.mDecrease = mDecrease;
    }

    public int getmBase() {
        return mBase;
    }

    public void setmBase(int mBase) {
        this.mBase = mBase;
    }
}
