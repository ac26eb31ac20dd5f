/*
 * Describes one route point: gradient in percent, distance, elevation, a level or incline value
 * and a map position. getSteigungInGrad converts the stored percent to degrees on demand. LatLng
 * from the Google Maps library is not Serializable, so writeObject and readObject carry it by hand
 * after the default fields and must keep the same order.
 */
package com.nordabex.myhomefit.Fields;

import com.google.android.gms.maps.model.LatLng;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Locale;

public class ProgramTrack implements Serializable {

    private double steigungInProzent;
    private double distance;
    private double elevation;
    private  float level_incline;
    private LatLng latLng;


    public ProgramTrack(double steigung, double distance, double elevation, float level_incline, LatLng latlng) {
        this.steigungInProzent = steigung;
        this.distance = distance;
        this.elevation = elevation;
        this.level_incline = level_incline;
        this.latLng = latlng;
    }

    @Override
    public String toString() {
        // Numbers are formatted with the JVM's default locale, so 5.71 prints as "5,71" under a
        // locale that uses a decimal comma.
        return "ProgramTrack{" +
                "steigungInProzent=" + String.format(Locale.getDefault(),"%.2f",steigungInProzent) +
                ", steigungInGrad=" + String.format(Locale.getDefault(),"%.2f",getSteigungInGrad()) +
                ", distance=" + String.format(Locale.getDefault(),"%.2f",distance) +
                ", elevation=" + String.format(Locale.getDefault(),"%.2f",elevation) +
                ", level_incline=" + level_incline +
                ", latLng=" + latLng.toString() +
                '}';
    }

    public double getSteigungInProzent() {
        return steigungInProzent;
    }

    /**
     * Percent is rise over run times 100, so the angle is atan(percent / 100) converted from
     * radians to degrees. For example, 10 gives atan(0.1) ≈ 0.0997 rad ≈ 5.71°, and 100 gives 45°.
     */
    public double getSteigungInGrad() {
        return Math.atan(steigungInProzent*0.01)*(180/Math.PI);
    }


    public void setSteigungInProzent(double steigung) {
        this.steigungInProzent = steigung;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public double getElevation() {
        return elevation;
    }

    public void setElevation(double elevation) {
        this.elevation = elevation;
    }

    public float getLevel_incline() {  return level_incline;  }

    public void setLevel_incline(int level_incline) { this.level_incline = level_incline;    }


    public LatLng getLatLng() {
        return latLng;
    }

    /**
     * LatLng is not Serializable, so the position is written as latitude and longitude after the
     * default fields.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        // The field is cleared while defaultWriteObject runs so that LatLng is not written. The
        // finally block restores it even if writing throws.
        LatLng position = latLng;
        latLng = null;
        try {
            out.defaultWriteObject();
        } finally {
            latLng = position;
        }
        // A presence flag goes first, so a null position comes back as null instead of two
        // meaningless doubles.
        out.writeBoolean(position != null);
        if (position != null) {
            out.writeDouble(position.latitude);
            out.writeDouble(position.longitude);
        }
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        try {
            if (in.readBoolean()) {
                // Java evaluates arguments left to right, so latitude is read before longitude,
                // matching the order in which they were written.
                latLng = new LatLng(in.readDouble(), in.readDouble());
            }
        } catch (EOFException e) {
            // Streams written before the position was stored carry no position data.
        }
    }

}
