/*
 * Names the upload targets that the export code can choose between.
 */
package com.nordabex.myhomefit.Export.Upload;

public enum UploadType {
    STRAVA, TRAININGPEAKS, RUNALYZE
}
