/*
 * Holds one hometrainer row as plain values for the selection list. fromCursor reads the row's
 * columns by name and turns the numeric flag columns from their string form into booleans. It also
 * maps the device type string to a text resource ID. The other members are getters and setters
 * over the fields.
 */
package com.nordabex.myhomefit.Activity.HometrainerSelection;

import android.database.Cursor;

import com.nordabex.myhomefit.Fields.DeviceTyp;

public class HometrainerSelectionListItem {
    private boolean Universal;
    private int ID;
    private String Bezeichnung;
    private String Hersteller;
    /**
     * Holds a string resource ID for the type label, not the raw type string from the database.
     */
    private int DeviceTypResID;
    private boolean Beta;
    /**
     * The picture names are stored as read; the adapter lowercases and normalises them before
     * looking up drawables.
     */
    private String ImgResourceFileName;
    private String ImgResourceInetName;
    private boolean hasAutoRestart;
    private boolean hasErrorRestart;
    private boolean hasLevelElektrisch;
    private boolean hasIncline;

    /**
     * The cursor must already be positioned on a row. Numbers are read with getString and parsed
     * with Float.parseFloat, so "1" and "1.0" both give 1, while a null or non-numeric value makes
     * parsing throw.
     */
    public static HometrainerSelectionListItem fromCursor(Cursor c){
        HometrainerSelectionListItem item = new HometrainerSelectionListItem();

        // The ID is parsed as a float and then truncated, so "12.0" gives 12 and "12.7" also gives
        // 12.
        item.setID((int)Float.parseFloat (c.getString(c.getColumnIndex("hometrainer_id"))));
        item.setBezeichnung(c.getString(c.getColumnIndex("hometrainer_bezeichnung")));
        item.setImgResourceFileName(c.getString(c.getColumnIndex("hometrainer_pic")));
        item.setImgResourceInetName(c.getString(c.getColumnIndex("hometrainer_pic_inet")));
        item.setHersteller(c.getString(c.getColumnIndex("hometrainer_hersteller")));
        // The device type string is mapped through DeviceTyp to the text resource that the adapter
        // shows as the type.
        item.setDeviceTypResID(DeviceTyp.fromDeviceString(c.getString(c.getColumnIndex("hometrainer_device_typ"))).textRes());
        // Beta and universal truncate before comparing, so "1.9" counts as true. The restart and
        // level flags below compare the float directly, so for them only exactly 1 is true.
        item.setBeta((int)Float.parseFloat(c.getString(c.getColumnIndex("hometrainer_beta"))) == 1);
        item.setUniversal((int)Float.parseFloat(c.getString(c.getColumnIndex("hometrainer_universal"))) == 1);
        item.setHasAutoRestart(Float.parseFloat(c.getString(c.getColumnIndex("hometrainer_has_auto_restart"))) == 1);
        item.setHasErrorRestart(Float.parseFloat(c.getString(c.getColumnIndex("hometrainer_has_error_restart"))) == 1);
        item.setHasLevelElektrisch(Float.parseFloat(c.getString(c.getColumnIndex("hometrainer_has_level_elektrisch"))) == 1);
        // Incline counts as present when the maximum incline is positive, e.g. "0" gives false and
        // "2.5" gives true.
        item.setHasIncline(Float.parseFloat(c.getString(c.getColumnIndex("hometrainer_max_incline"))) > 0);

        return item;
    }

    public int getID() {
        return ID;
    }

    public void setID(int ID) {
        this.ID = ID;
    }

    public String getBezeichnung() {
        return Bezeichnung;
    }

    public void setBezeichnung(String bezeichnung) {
        Bezeichnung = bezeichnung;
    }

    public String getHersteller() {
        return Hersteller;
    }

    public void setHersteller(String hersteller) {
        Hersteller = hersteller;
    }

    public int getDeviceTypResID() {
        return DeviceTypResID;
    }

    public void setDeviceTypResID(int typ) {
        DeviceTypResID = typ;
    }

    public boolean isBeta() {
        return Beta;
    }

    public void setBeta(boolean beta) {
        Beta = beta;
    }

    public String getImgResourceFileName() {
        return ImgResourceFileName;
    }

    public void setImgResourceFileName(String imgResourceFileName) {
        this.ImgResourceFileName = imgResourceFileName;
    }

    public boolean isUniversal() {
        return Universal;
    }

    public void setUniversal(boolean universal) {
        Universal = universal;
    }

    public String getImgResourceInetName() {
        return ImgResourceInetName;
    }

    public void setImgResourceInetName(String ImgResourceInetName) {
        this.ImgResourceInetName = ImgResourceInetName;
    }

    public boolean hasAutoRestart() {
        return hasAutoRestart;
    }

    public void setHasAutoRestart(boolean hasAutoRestart) {
        this.hasAutoRestart = hasAutoRestart;
    }

    public boolean hasErrorRestart() {
        return hasErrorRestart;
    }

    public void setHasErrorRestart(boolean hasErrorRestart) {
        this.hasErrorRestart = hasErrorRestart;
    }

    /**
     * The adapter reads this together with HasIncline to choose between the smart and interactive
     * labels.
     */
    public boolean HasLevelElektrisch() {
        return hasLevelElektrisch;
    }

    public void setHasLevelElektrisch(boolean hasLevelElektrisch) {
        this.hasLevelElektrisch = hasLevelElektrisch;
    }

    public boolean HasIncline() {
        return hasIncline;
    }

    public void setHasIncline(boolean hasIncline) {
        this.hasIncline = hasIncline;
    }
}
