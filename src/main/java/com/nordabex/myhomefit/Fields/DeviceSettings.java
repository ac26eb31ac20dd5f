/*
 * Serializable set of limits for a training device: the level, incline and watt ranges, step
 * sizes, wheel diameter and several on/off switches, tied to a Bluetooth name and address. The
 * three constructors differ only in which fields they fill. Only the first sets the watt range and
 * watt target support; the other two leave minWatt and maxWatt at 0, set stepWatt to 1 and set
 * supportWattTarget to false. Every other value is changed afterwards through plain setters, which
 * check no range.
 */
package com.nordabex.myhomefit.Fields;

import com.nordabex.myhomefit.Utility.ByteUtiles;

import java.io.Serializable;

public class DeviceSettings implements Serializable {
    private String bluetoothDeviceName;
    private String bluetoothDeviceAddress;
    private float minLevel;
    private float maxLevel;
    /**
     * Both step sizes start at 1 and no constructor changes them, so only the setters can set
     * another step.
     */
    private float stepLevel = 1;
    private float stepIncline = 1;

    private float minIncline;
    private float maxIncline;
    private float minWatt;
    private float maxWatt;
    /**
     * Equals the argument in the full constructor and is 1 in the other two; setStepWatt accepts 0
     * or negative values without a check.
     */
    private float stepWatt;
    private boolean supportWattTarget;

    /**
     * No constructor sets this flag, so it is false until setHasNoFTMSResistance is called.
     */
    private boolean hasNoFTMSResistance;// Bluetooth FTMS Resistance Level Characteristics Nutzen

    /**
     * Taken as given; no check keeps it positive.
     */
    private int diameterInMM;
    private int hasPause;//1 = ja, 0 = no
    private int hrcEnabled;//1 = ja, 0 = no
    private int wattEnabled;//1 = ja, 0 = no

    //Maximalwerte
    public DeviceSettings(String bluetoothDeviceName, String bluetoothDeviceAddress, float minLevel, float maxLevel,
                          float minIncline, float maxIncline,
                          float minWatt, float maxWatt,float stepWatt,boolean supportWattTarget,
                          int diameterInMM,
                          byte hrcEnabled,byte wattEnabled,byte hasPause ) {
        // The only constructor that takes minWatt, maxWatt, stepWatt and supportWattTarget; the
        // byte switches pass through ByteUtiles.byteToint before they are stored.
        this.bluetoothDeviceName = bluetoothDeviceName;
        this.bluetoothDeviceAddress = bluetoothDeviceAddress;
        this.minLevel = minLevel;
        this.maxLevel = maxLevel;
        this.minIncline = minIncline;
        this.maxIncline = maxIncline;
        this.minWatt = minWatt;
        this.maxWatt = maxWatt;
        this.stepWatt = stepWatt;
        this.supportWattTarget = supportWattTarget;
        this.diameterInMM = diameterInMM;
        this.hrcEnabled = ByteUtiles.byteToint(hrcEnabled);
        this.wattEnabled = ByteUtiles.byteToint(wattEnabled);
        this.hasPause = ByteUtiles.byteToint(hasPause);

    }
    //Maximalwerte
    public DeviceSettings(String bluetoothDeviceName, String bluetoothDeviceAddress, float minLevel, float maxLevel,
                          float minIncline, float maxIncline,
                          int diameterInMM,
                          byte hrcEnabled,byte wattEnabled,byte hasPause ) {
        // Variant without watt data: the watt range stays 0.0 to 0.0, the step is 1 and watt
        // targets count as unsupported.
        this.stepWatt = 1;
        this.bluetoothDeviceName = bluetoothDeviceName;
        this.bluetoothDeviceAddress = bluetoothDeviceAddress;
        this.minLevel = minLevel;
        this.maxLevel = maxLevel;
        this.minIncline = minIncline;
        this.maxIncline = maxIncline;
        this.supportWattTarget = false;
        this.diameterInMM = diameterInMM;
        this.hrcEnabled = ByteUtiles.byteToint(hrcEnabled);
        this.wattEnabled = ByteUtiles.byteToint(wattEnabled);
        this.hasPause = ByteUtiles.byteToint(hasPause);

    }//Maximalwerte
    /**
     * Stores the same fields as the float variant after widening int to float, so the two give
     * identical objects; calls with int arguments resolve to this overload.
     */
    public DeviceSettings(String bluetoothDeviceName, String bluetoothDeviceAddress, int minLevel, int maxLevel,
                          int minIncline, int maxIncline,
                          int diameterInMM,
                          byte hrcEnabled,byte wattEnabled,byte hasPause ) {
        this.stepWatt = 1;
        this.bluetoothDeviceName = bluetoothDeviceName;
        this.bluetoothDeviceAddress = bluetoothDeviceAddress;
        this.minLevel = minLevel;
        this.maxLevel = maxLevel;
        this.minIncline = minIncline;
        this.maxIncline = maxIncline;
        this.supportWattTarget = false;
        this.diameterInMM = diameterInMM;
        this.hrcEnabled = ByteUtiles.byteToint(hrcEnabled);
        this.wattEnabled = ByteUtiles.byteToint(wattEnabled);
        this.hasPause = ByteUtiles.byteToint(hasPause);

    }

    /**
     * Lists every field, including the step sizes and the FTMS flag that the constructors never
     * set.
     */
    @Override
    public String toString() {
        return "DeviceSettings{" +
                "bluetoothDeviceName='" + bluetoothDeviceName + '\'' +
                ", bluetoothDeviceAddress='" + bluetoothDeviceAddress + '\'' +
                ", minLevel=" + minLevel +
                ", maxLevel=" + maxLevel +
                ", stepLevel=" + stepLevel +
                ", stepIncline=" + stepIncline +
                ", minIncline=" + minIncline +
                ", maxIncline=" + maxIncline +
                ", minWatt=" + minWatt +
                ", maxWatt=" + maxWatt +
                ", stepWatt=" + stepWatt +
                ", supportWattTarget=" + supportWattTarget +
                ", diameterInMM=" + diameterInMM +
                ", hasPause=" + hasPause +
                ", hrcEnabled=" + hrcEnabled +
                ", wattEnabled=" + wattEnabled +
                ", hasNoFTMSResistance=" + hasNoFTMSResistance +
                '}';
    }

    public String getBluetoothDeviceName() {
        return bluetoothDeviceName;
    }

    public void setBluetoothDeviceName(String bluetoothDeviceName) {
        this.bluetoothDeviceName = bluetoothDeviceName;
    }

    public String getBluetoothDeviceAddress() {
        return bluetoothDeviceAddress;
    }

    public void setBluetoothDeviceAddress(String bluetoothDeviceAddress) {
        this.bluetoothDeviceAddress = bluetoothDeviceAddress;
    }

    public float getMaxLevel() {
        return maxLevel;
    }

    public void setMaxLevel(float maxLevel) {
        this.maxLevel = maxLevel;
    }

    public float getMaxIncline() {
        return maxIncline;
    }

    public void setMaxIncline(float maxIncline) {
        this.maxIncline = maxIncline;
    }

    public int getHrcEnabled() {
        return hrcEnabled;
    }

    /**
     * Takes any int, so values other than the 1 and 0 noted on the field can be stored.
     */
    public void setHrcEnabled(int hrcEnabled) {
        this.hrcEnabled = hrcEnabled;
    }

    public int getWattEnabled() {
        return wattEnabled;
    }

    public void setWattEnabled(int wattEnabled) {
        this.wattEnabled = wattEnabled;
    }

    public float getMinLevel() {
        return minLevel;
    }

    public void setMinLevel(float minLevel) {
        this.minLevel = minLevel;
    }

    public float getMinIncline() {
        return minIncline;
    }

    public void setMinIncline(float minIncline) {
        this.minIncline = minIncline;
    }

    public int getDiameterInMM() {
        return diameterInMM;
    }

    /**
     * Unchecked like the other setters; zero or negative values are accepted.
     */
    public void setDiameterInMM(int diameterInMM) {
        this.diameterInMM = diameterInMM;
    }

    public int getHasPause() {
        return hasPause;
    }

    public void setHasPause(int hasPause) {
        this.hasPause = hasPause;
    }

    public boolean hasNoFTMSResistance() {
        return hasNoFTMSResistance;
    }

    public void setHasNoFTMSResistance(boolean hasNoFTMSResistance) {
        this.hasNoFTMSResistance = hasNoFTMSResistance;
    }

    public float getStepLevel() {
        return stepLevel;
    }

    public void setStepLevel(float stepLevel) {
        this.stepLevel = stepLevel;
    }

    public float getStepIncline() {
        return stepIncline;
    }

    public void setStepIncline(float stepIncline) {
        this.stepIncline = stepIncline;
    }

    public float getMinWatt() {
        return minWatt;
    }

    public void setMinWatt(float minWatt) {
        this.minWatt = minWatt;
    }

    public float getMaxWatt() {
        return maxWatt;
    }

    public void setMaxWatt(float maxWatt) {
        this.maxWatt = maxWatt;
    }

    public float getStepWatt() {
        return stepWatt;
    }

    public void setStepWatt(float stepWatt) {
        this.stepWatt = stepWatt;
    }

    public boolean isSupportWattTarget() {
        return supportWattTarget;
    }

    public void setSupportWattTarget(boolean supportWattTarget) {
        this.supportWattTarget = supportWattTarget;
    }
}
