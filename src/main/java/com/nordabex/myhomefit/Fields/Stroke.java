package com.nordabex.myhomefit.Fields;

/**
 * Zählerstand der Schläge (Rudern) mit der Systemzeit in ms, zu der er gelesen wurde.
 */
public class Stroke {

    private int stroke;
    private long systemtime;

    public int getStroke() {
        return stroke;
    }

    public void setStroke(int stroke) {
        this.stroke = stroke;
    }

    public long getSystemtime() {
        return systemtime;
    }

    public void setSystemtime(long systemtime) {
        this.systemtime = systemtime;
    }
}
