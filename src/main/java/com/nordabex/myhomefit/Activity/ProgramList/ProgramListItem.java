/*
 * Holds one saved program row for a list entry. fromCursor builds it from a database Cursor: it
 * turns the stored UTC timestamp into a medium-style local date string and reads the program id,
 * type and name, plus level and incline arrays parsed from stored strings. fromCursor never fills
 * Notice, so it stays null unless setNotice is called.
 */
package com.nordabex.myhomefit.Activity.ProgramList;

import android.database.Cursor;

import com.nordabex.myhomefit.Fields.ProgrammTyp;
import com.nordabex.myhomefit.Utility.MyLog;
import com.nordabex.myhomefit.Utility.Utils;

import java.util.Date;

import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class ProgramListItem {

    private String Name;
    private String mDate;
    private String Notice;
    /**
     * The array setters store the caller's array reference without copying, so later writes to
     * that array show through the getters.
     */
    private int[] ProgramDataLevel;
    private int[] ProgramDataIncline;
    private ProgrammTyp Typ;
    private int programId;

    /**
     * Reads only the cursor's current row, so the caller must position the cursor first. Every
     * column is looked up by name on each call.
     */
    public static ProgramListItem fromCursor(Cursor cursor) {

        final ProgramListItem programListItem = new ProgramListItem();

        LocalDate localDate = null;

        // The timestamp is read as milliseconds since the epoch. Any exception is logged and
        // leaves localDate null, so a bad date only leaves the date unset instead of aborting the
        // item. For example, 0 becomes 1 January 1970 UTC, then a local date in the default time
        // zone.
        try {
            Date date = new Date();
            date.setTime(cursor.getLong(cursor.getColumnIndex("datetime_utc")));
            localDate = LocalDate.fromDateFields(date);
        } catch (Exception ex) {
            MyLog.error(ex.getMessage());
        }

        // mediumDate is Joda's locale-dependent medium style, so the text differs between device
        // languages.
        final DateTimeFormatter fmt = DateTimeFormat.mediumDate();
        if (localDate != null) {
            programListItem.setDate(localDate.toString(fmt));
        }

        // These reads sit outside the try, so a failure here reaches the caller instead of being
        // logged.
        programListItem.setProgramId(cursor.getInt(cursor.getColumnIndex("program_program_id")));
        // The stored integer type code is mapped to a ProgrammTyp by ProgrammTyp.fromId.
        programListItem.setTyp(ProgrammTyp.fromId(cursor.getInt(cursor.getColumnIndex("program_typ"))));
        programListItem.setName(cursor.getString(cursor.getColumnIndex("program_name")));
        // Utils.stringToIntArray turns the stored text columns back into the int arrays for level
        // and incline.
        programListItem.setProgramDataLevel(Utils.stringToIntArray(cursor.getString(cursor.getColumnIndex("program_levelarray"))));
        programListItem.setProgramDataIncline(Utils.stringToIntArray(cursor.getString(cursor.getColumnIndex("program_inclinearray"))));

        return programListItem;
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

    public int[] getProgramDataLevel() {
        return ProgramDataLevel;
    }

    public void setProgramDataLevel(int[] programData) {
        this.ProgramDataLevel = programData;
    }


    public ProgrammTyp getTyp() {
        return Typ;
    }

    public void setTyp(ProgrammTyp Typ) {
        this.Typ = Typ;
    }


    public int getProgramId() {
        return programId;
    }

    public void setProgramId(int programId) {
        this.programId = programId;
    }

    public int[] getProgramDataIncline() {
        return ProgramDataIncline;
    }

    public void setProgramDataIncline(int[] programDataIncline) {
        this.ProgramDataIncline = programDataIncline;
    }

}
