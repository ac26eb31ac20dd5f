/*
 * Holds a program plan's id and name. The name getter returns an empty string, and stores it, when
 * no name was set.
 */
package com.nordabex.myhomefit.Activity.ProgramList;

public class ProgramPlan {

    private long planID;
    private String name;

    public String getName() {
        if (name == null) name = "";
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ProgramPlan(long planID, String name) {
        this.planID = planID;
        this.name = name;
    }

    @Override
    public String toString() {
        return "ProgramListFTPItemFolder{" +
                "planID=" + planID +
                ", name='" + name + "}";
    }

    public long getPlanID() {
        return planID;
    }

    public void setPlanID(long planID) {
        this.planID = planID;
    }
}
