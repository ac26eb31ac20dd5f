/*
 * Carries the summary figures of one lap: timing and position bounds, distance, a minimum, average
 * and maximum for each measured value, and totals for calories and strokes. It computes nothing
 * itself. Callers fill it through the setters and read it back through the getters, and toString
 * prints every field for logging.
 */
package com.nordabex.myhomefit.Fields;

public class AnalyseLap {

    /**
     * Start and end are kept as separate longs, with no check that end is not before start.
     */
    private long dateTimeInMillis_Start;
    private long dateTimeInMillis_End;
    /**
     * Start and end positions within the sport data, stored as plain numbers with no reference to
     * the data itself.
     */
    private long posInSportData_Start;
    private long posInSportData_End;
    /**
     * Distance is held in whole metres as an int.
     */
    private int distanceInMeter;

    /**
     * Each measured quantity keeps a min, avg and max triple. All start at zero, so a lap whose
     * values were never set reads zero for min as well as max.
     */
    private int minWatt;
    private int avgWatt;
    private int maxWatt;

    private int minRpm;
    private int avgRpm;
    private int maxRpm;

    private int minSpm;
    private int avgSpm;
    private int maxSpm;

    /**
     * Speed is the only triple held as float, so its values keep fractions while the others are
     * whole numbers.
     */
    private float minSpeed;
    private float avgSpeed;
    private float maxSpeed;

    private int minHeartrate;
    private int avgHeartrate;
    private int maxHeartrate;

    /**
     * Calories and strokes are single totals rather than triples.
     */
    private int calorie;
    private int stroke;


    /**
     * Leaves every field at its Java default of zero; nothing has to be set before the setters are
     * used.
     */
    public AnalyseLap() {
    }//End of Constructor

    @Override
    public String toString() {
        // Lists every field by name in declaration order. This keeps a lap readable in a log line,
        // and it is also the text AnalyseSession.toString shows for each entry of its lap list.
        return "AnalyseLap{" +
                "dateTimeInMillis_Start=" + dateTimeInMillis_Start +
                ", dateTimeInMillis_End=" + dateTimeInMillis_End +
                ", posInSportData_Start=" + posInSportData_Start +
                ", posInSportData_End=" + posInSportData_End +
                ", distanceInMeter=" + distanceInMeter +
                ", minWatt=" + minWatt +
                ", avgWatt=" + avgWatt +
                ", maxWatt=" + maxWatt +
                ", minRpm=" + minRpm +
                ", avgRpm=" + avgRpm +
                ", maxRpm=" + maxRpm +
                ", minSpm=" + minSpm +
                ", avgSpm=" + avgSpm +
                ", maxSpm=" + maxSpm +
                ", minSpeed=" + minSpeed +
                ", avgSpeed=" + avgSpeed +
                ", maxSpeed=" + maxSpeed +
                ", minHeartrate=" + minHeartrate +
                ", avgHeartrate=" + avgHeartrate +
                ", maxHeartrate=" + maxHeartrate +
                ", calorie=" + calorie +
                ", stroke=" + stroke +
                '}';
    }

    public long getDateTimeInMillis_Start() {
        return dateTimeInMillis_Start;
    }

    public void setDateTimeInMillis_Start(long dateTimeInMillis_Start) {
        this.dateTimeInMillis_Start = dateTimeInMillis_Start;
    }

    public long getDateTimeInMillis_End() {
        return dateTimeInMillis_End;
    }

    public void setDateTimeInMillis_End(long dateTimeInMillis_End) {
        this.dateTimeInMillis_End = dateTimeInMillis_End;
    }

    public long getPosInSportData_Start() {
        return posInSportData_Start;
    }

    public void setPosInSportData_Start(long posInSportData_Start) {
        this.posInSportData_Start = posInSportData_Start;
    }

    public long getPosInSportData_End() {
        return posInSportData_End;
    }

    public void setPosInSportData_End(long posInSportData_End) {
        this.posInSportData_End = posInSportData_End;
    }

    /**
     * The getters and setters below are plain field accesses with no validation, so min may be set
     * above max or avg outside both.
     */
    public int getMinWatt() {
        return minWatt;
    }

    public void setMinWatt(int minWatt) {
        this.minWatt = minWatt;
    }

    public int getAvgWatt() {
        return avgWatt;
    }

    public void setAvgWatt(int avgWatt) {
        this.avgWatt = avgWatt;
    }

    /**
     * The heart-rate accessors are interleaved with the watt ones but read and write only the
     * heart-rate fields.
     */
    public int getMinHeartrate() {
        return minHeartrate;
    }

    public int getMaxWatt() {
        return maxWatt;
    }

    public void setMaxWatt(int maxWatt) {
        this.maxWatt = maxWatt;
    }

    public void setMinHeartrate(int minHeartrate) {
        this.minHeartrate = minHeartrate;
    }

    public int getAvgHeartrate() {
        return avgHeartrate;
    }

    public void setAvgHeartrate(int avgHeartrate) {
        this.avgHeartrate = avgHeartrate;
    }

    public int getMaxHeartrate() {
        return maxHeartrate;
    }

    public void setMaxHeartrate(int maxHeartrate) {
        this.maxHeartrate = maxHeartrate;
    }

    public int getMinRpm() {
        return minRpm;
    }

    public void setMinRpm(int minRpm) {
        this.minRpm = minRpm;
    }

    public int getAvgRpm() {
        return avgRpm;
    }

    public void setAvgRpm(int avgRpm) {
        this.avgRpm = avgRpm;
    }

    public int getMaxRpm() {
        return maxRpm;
    }

    public void setMaxRpm(int maxRpm) {
        this.maxRpm = maxRpm;
    }

    public int getMinSpm() {
        return minSpm;
    }

    public void setMinSpm(int minSpm) {
        this.minSpm = minSpm;
    }

    public int getAvgSpm() {
        return avgSpm;
    }

    public void setAvgSpm(int avgSpm) {
        this.avgSpm = avgSpm;
    }

    public int getMaxSpm() {
        return maxSpm;
    }

    public void setMaxSpm(int maxSpm) {
        this.maxSpm = maxSpm;
    }

    public float getMinSpeed() {
        return minSpeed;
    }

    public void setMinSpeed(float minSpeed) {
        this.minSpeed = minSpeed;
    }

    public float getAvgSpeed() {
        return avgSpeed;
    }

    public void setAvgSpeed(float avgSpeed) {
        this.avgSpeed = avgSpeed;
    }

    public float getMaxSpeed() {
        return maxSpeed;
    }

    public void setMaxSpeed(float maxSpeed) {
        this.maxSpeed = maxSpeed;
    }

    public int getCalorie() {
        return calorie;
    }

    public void setCalorie(int calorie) {
        this.calorie = calorie;
    }

    public int getStroke() {
        return stroke;
    }

    public void setStroke(int stroke) {
        this.stroke = stroke;
    }

    /**
     * The distance accessors sit at the end but belong with the timing fields; they also store the
     * value unchanged.
     */
    public int getDistanceInMeter() {
        return distanceInMeter;
    }

    public void setDistanceInMeter(int distanceInMeter) {
        this.distanceInMeter = distanceInMeter;
    }
}//End of class AnalyseLap
