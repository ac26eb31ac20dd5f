/*
 * Carries a finished export's file name and activity name back to its caller.
 */
package com.nordabex.myhomefit.Export.File;

public class BuildToFileResult {
    public String filename;
    public String activityName;
    public String activityDescription;
}
