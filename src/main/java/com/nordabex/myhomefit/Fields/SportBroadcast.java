/*
 * Holds the latest values reported by a training machine (grade, watts, level, incline and speed),
 * each paired with a receive flag, plus an int aktiv field. All fields start at 0 or false and
 * only change through their setters. A value and its flag are set by separate calls, and neither
 * call updates the other.
 */
package com.nordabex.myhomefit.Fields;

import java.io.Serializable;

// Data from Sport Machine
public class SportBroadcast implements Serializable {

    private int aktiv;
    private float grad;
    private int watt;
    private float level;
    private float incline;
    private float speed;

    /**
     * The flags start false and the value setters leave them alone. For example, setWatt(150)
     * keeps receiveWatt false until setReceiveWatt(true) is called.
     */
    private boolean receiveGrad;
    private boolean receiveWatt;
    private boolean receiveLevel;
    private boolean receiveIncline;
    private boolean receiveSpeed;

    public int getAktiv() {
        return aktiv;
    }

    public void setAktiv(int aktiv) {
        this.aktiv = aktiv;
    }

    /**
     * Returns the float field widened to double, while setGrad takes a float.
     */
    public double getGrad() {
        return grad;
    }

    public void setGrad(float grad) {
        this.grad = grad;
    }

    public int getWatt() {
        return watt;
    }

    public void setWatt(int watt) {
        this.watt = watt;
    }

    public float getLevel() {
        return level;
    }

    public void setLevel(float level) {
        this.level = level;
    }

    public float getIncline() {
        return incline;
    }

    public void setIncline(float incline) {
        this.incline = incline;
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public boolean isReceiveGrad() {
        return receiveGrad;
    }

    public void setReceiveGrad(boolean receiveGrad) {
        this.receiveGrad = receiveGrad;
    }

    public boolean isReceiveWatt() {
        return receiveWatt;
    }

    public void setReceiveWatt(boolean receiveWatt) {
        this.receiveWatt = receiveWatt;
    }

    public boolean isReceiveLevel() {
        return receiveLevel;
    }

    public void setReceiveLevel(boolean receiveLevel) {
        this.receiveLevel = receiveLevel;
    }

    public boolean isReceiveIncline() {
        return receiveIncline;
    }

    public void setReceiveIncline(boolean receiveIncline) {
        this.receiveIncline = receiveIncline;
    }

    public boolean isReceiveSpeed() {
        return receiveSpeed;
    }

    public void setReceiveSpeed(boolean receiveSpeed) {
        this.receiveSpeed = receiveSpeed;
    }
}
