/*
 * Holds a text with a time offset and a duration, all set by the constructor and changeable
 * through setters, plus an int status that only setStatus changes. Offset and duration get no unit
 * or range checks here.
 */
package com.nordabex.myhomefit.Fields;

public class ProgramTextEvent {

    public static final int TEXT_READY = 0;
    public static final int TEXT_SHOWING = 1;

    private int timeOffset;
    private int timeDuration;
    private String textEvent;
    /**
     * The constructor does not set this field, so it starts at 0, the same value as TEXT_READY,
     * until setStatus is called.
     */
    private int status;

    public ProgramTextEvent(int timeOffset, int timeDuration, String textEvent) {
        this.timeOffset = timeOffset;
        this.timeDuration = timeDuration;
        this.textEvent = textEvent;
    }

    public int getTimeOffset() {
        return timeOffset;
    }

    public void setTimeOffset(int timeOffset) {
        this.timeOffset = timeOffset;
    }

    public String getTextEvent() {
        return textEvent;
    }

    public void setTextEvent(String textEvent) {
        this.textEvent = textEvent;
    }

    public int getTimeDuration() {
        return timeDuration;
    }

    public void setTimeDuration(int timeDuration) {
        this.timeDuration = timeDuration;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
