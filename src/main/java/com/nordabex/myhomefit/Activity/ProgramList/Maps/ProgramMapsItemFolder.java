/*
 * Holds one program folder: its ID, a name that reads as "" when null, and an expanded flag that
 * starts false. toString prints all three fields under the label ProgramListFTPItemFolder.
 */
package com.nordabex.myhomefit.Activity.ProgramList.Maps;

public class ProgramMapsItemFolder {

    private long folderID;
    private String name;
    private boolean expanded;

    public ProgramMapsItemFolder(long folderID, String name) {
        this.folderID = folderID;
        this.name = name;
    }

    /**
     * Stores "" in place of a null name on first read, so callers never get null.
     */
    public String getName() {
        if (name == null) {
            name = "";
        }
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "ProgramListFTPItemFolder{" +
                "folderID=" + folderID +
                ", name='" + name + '\'' +
                ", expanded=" + expanded +
                '}';
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public long getFolderID() {
        return folderID;
    }

    public void setFolderID(long folderID) {
        this.folderID = folderID;
    }
}
