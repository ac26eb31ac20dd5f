// Stand-in for Google Fit (play-services-fitness, not served here): the activity names a session or activity segment can carry.
package com.google.android.gms.fitness;

public final class FitnessActivities {
    public static final String BIKING = "biking";
    public static final String BIKING_SPINNING = "biking.spinning";
    public static final String BIKING_STATIONARY = "biking.stationary";
    public static final String ELLIPTICAL = "elliptical";
    public static final String OTHER = "other";
    public static final String ROWING = "rowing";
    public static final String ROWING_MACHINE = "rowing.machine";
    public static final String RUNNING = "running";
    public static final String RUNNING_TREADMILL = "running.treadmill";
    public static final String WALKING = "walking";
    public static final String WALKING_TREADMILL = "walking.treadmill";

    private FitnessActivities() {
    }
}
