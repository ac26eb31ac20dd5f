/*
 * Holds a folder's id, name and plan id for the program list. The plan id starts at 0 and is set
 * only through its setter.
 */
package com.nordabex.myhomefit.Activity.ProgramList;

public class ProgramFolder {

    private long folderID;
    private String name;
    private long planID;

    public String getName() {
        // A null name is replaced by an empty string and stored, so later reads also return "".
        if (name == null) name = "";
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ProgramFolder(long folderID, String name) {
        this.folderID = folderID;
        this.name = name;
    }

    @Override
    public String toString() {
        return "ProgramListFTPItemFolder{" +
                "folderID=" + folderID +
                ", name='" + name + "}";
    }

    public long getFolderID() {
        return folderID;
    }

    public void setFolderID(long folderID) {
        this.folderID = folderID;
    }

    public long getPlanID() {
        return planID;
    }

    public void setPlanID(long planID) {
        this.planID = planID;
    }
}
