/*
 * Holds the setup and live status of one fitness sensor, reached over Bluetooth or ANT+, as a
 * serializable object. The constructors that take a Context and an EquipmentType call init. init
 * copies the name, image and nine support values from that type, and uses the Context only to turn
 * its manufacturer and website resource ids into text. Record switches, the speed calibration
 * factor and the sample intervals are plain settings that only change through setters, and the
 * connection state and battery level are set by callers. equals and hashCode use the same four
 * fields, so sensors work as keys in hash-based collections.
 */
package com.nordabex.myhomefit.Fields;

import android.content.Context;

import java.io.Serializable;
import java.util.Objects;

public class Sensor implements Serializable {

    /**
     * Values kept in the support fields: 0 when the equipment type lacks the feature,
     * SUPPORTFEATURE when it has it. init only writes 0 or SUPPORTFEATURE, while the setters
     * accept any int, such as SUPPORTFEATURE_VERIFIED.
     */
    public final static int SUPPORTFEATURE            = 1;
    public final static int SUPPORTFEATURE_VERIFIED   = 2;

    /**
     * This is a final instance field, not a static one, so it is written out with each serialized
     * Sensor; every sensor built here holds 1.
     */
    public final int EQUIPMENTVERSION = 1;

    private long uid;
    private String name;
    private String hersteller;
    private String Website;

    private String systemId;
    private String serialNumber;
    private String firmwareVersion;
    private String hardwareVersion;
    private String softwareVersion;

    private int imgResource;

    /**
     * Stays -1 until setBatteryLevel stores a reading, so callers can tell an unset level from a
     * real 0.
     */
    private int batteryLevel = -1;          // Battery Level

    private EquipmentType equipmentType;       // class with information's about the sensor
    private BluetoothInfo bluetoothInfo; //Informationen about the BT Sensor
    private ANTplusDevice    anTplusDevice;    //Inforamtions about the ANT Sensor

    private boolean  aktivHRSensor  = false;
    private boolean  aktivSensor    = false;
    private boolean  searchBonded   = false;
    //                                  Search Function
    private int supportHRC;
    private int supportHRV;
    private int supportECG;
    private int supportSpeed;
    private int supportRPM;
    private int supportWatt;
    private int supportTemp;
    private int supportSpO2;
    private int supportBattery;
    //                                        Record Function
    private boolean recordHRC;
    private boolean recordHRV;
    private boolean recordECG;
    private boolean recordSpeed;
    private boolean recordRPM;
    private boolean recordWatt;
    private boolean recordTemp;
    private boolean recordSpO2;
    private boolean recordBattery;
    //                                          Device Calibration
    private double calibrationFactorSpeed = 1.0;
    //                                          Sample Rates
    private int recordIntervalTemp = 10;
    private int recordIntervalSpO2 = 10;
    private int recordIntervalBattery = 60;

    ///////////////////////////////////////////////////////////////////////////////////
    // State of the Device from Bluetooth or ANT Callback's
    protected StateDevice connectionState = StateDevice.NONE;

    /**
     * Leaves every field at its declared default. init does not run, so name, manufacturer, type
     * and device info stay null and all support values are 0.
     */
    public Sensor() {
    }

    /**
     * Builds a sensor from its equipment type alone: uid stays 0 and neither Bluetooth nor ANT+
     * info is set.
     */
    public Sensor(Context ctx, EquipmentType equipmentType) {
            init(ctx, equipmentType );
    }

    /**
     * Bluetooth variant, so anTplusDevice stays null. Because equals compares both device fields,
     * this sensor does not equal an ANT+ sensor that has the same uid and type.
     */
    public Sensor(Context ctx, long uid, String name, EquipmentType equipmentType, BluetoothInfo bluetoothInfo, boolean aktivHRSensor, boolean aktivSensor) {
        this.uid = uid;
        this.name = name;
        this.equipmentType = equipmentType;
        this.bluetoothInfo = bluetoothInfo;
        this.aktivHRSensor = aktivHRSensor;
        this.aktivSensor = aktivSensor;
        // init runs last and replaces the name passed in with the equipment string of the type.
        init(ctx, equipmentType);
    }

    /**
     * ANT+ variant, so bluetoothInfo stays null. As in the Bluetooth constructor, the init call at
     * the end overwrites the name passed in.
     */
    public Sensor(Context ctx, long uid, String name, EquipmentType equipmentType, ANTplusDevice antplusDevice, boolean aktivHRSensor, boolean aktivSensor) {
        this.uid = uid;
        this.name = name;
        this.equipmentType = equipmentType;
        this.anTplusDevice = antplusDevice;

        this.aktivHRSensor = aktivHRSensor;
        this.aktivSensor = aktivSensor;
        init(ctx, equipmentType);
    }

    /**
     * ctx and equipmentType must both be non-null, because methods are called on each. The Context
     * only resolves the two string resources and is not stored, so it is not part of the
     * serialized object.
     */
    private void init(Context ctx, EquipmentType equipmentType) {
        this.equipmentType = equipmentType;

        this.name = equipmentType.getEquipmentString();
        this.hersteller = ctx.getString(equipmentType.getHersteller());
        this.Website = ctx.getString(equipmentType.getWebSite());

        this.imgResource = equipmentType.getImageRes();

        // Each capability of the type becomes 0 or SUPPORTFEATURE. For example, a type that
        // reports only HRC and battery gives supportHRC = 1 and supportBattery = 1, and the other
        // seven stay 0.
        this.supportHRC = equipmentType.isSupportHRC()?SUPPORTFEATURE:0;
        this.supportHRV = equipmentType.isSupportHRV()?SUPPORTFEATURE:0;
        this.supportECG = equipmentType.isSupportECG()?SUPPORTFEATURE:0;
        this.supportSpeed = equipmentType.isSupportSpeed()?SUPPORTFEATURE:0;
        this.supportRPM = equipmentType.isSupportRPM()?SUPPORTFEATURE:0;
        this.supportWatt = equipmentType.isSupportWatt()?SUPPORTFEATURE:0;
        this.supportTemp = equipmentType.isSupportTemp()?SUPPORTFEATURE:0;
        this.supportSpO2 = equipmentType.isSupportSpO2()?SUPPORTFEATURE:0;
        this.supportBattery = equipmentType.isSupportBatt()?SUPPORTFEATURE:0;
    }

    /**
     * Two sensors match when uid, equipment type (compared with ==), Bluetooth info and ANT+
     * device are all the same. Names, settings, battery level and connection state are ignored, so
     * a sensor whose record switches have changed still equals its earlier copy. Objects.equals
     * counts two null device fields as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Sensor sensor = (Sensor) o;
        return uid == sensor.uid &&
                equipmentType == sensor.equipmentType &&
                Objects.equals(bluetoothInfo, sensor.bluetoothInfo) &&
                Objects.equals(anTplusDevice, sensor.anTplusDevice);
    }

    /**
     * Hashes exactly the four fields that equals compares, so equal sensors always get equal hash
     * codes.
     */
    @Override
    public int hashCode() {
        return Objects.hash(uid,equipmentType,bluetoothInfo,anTplusDevice);
    }

    /**
     * Prints the identity, version strings, battery level, device info and every switch and
     * setting. Manufacturer, website, image resource and connection state are left out.
     */
    @Override
    public String toString() {
        return "Sensor{" +
                "EQUIPMENTVERSION=" + EQUIPMENTVERSION +
                ", uid=" + uid +
                ", name='" + name + '\'' +
                ", systemId='" + systemId + '\'' +
                ", serialNumber='" + serialNumber + '\'' +
                ", firmwareVersion='" + firmwareVersion + '\'' +
                ", hardwareVersion='" + hardwareVersion + '\'' +
                ", softwareVersion='" + softwareVersion + '\'' +
                ", batteryLevel=" + batteryLevel +
                ", equipmentType=" + equipmentType +
                ", bluetoothInfo=" + bluetoothInfo +
                ", anTplusDevice=" + anTplusDevice +
                ", aktivHRSensor=" + aktivHRSensor +
                ", aktivSensor=" + aktivSensor +
                ", searchBonded=" + searchBonded +
                ", supportHRC=" + supportHRC +
                ", supportHRV=" + supportHRV +
                ", supportECG=" + supportECG +
                ", supportSpeed=" + supportSpeed +
                ", supportRPM=" + supportRPM +
                ", supportWatt=" + supportWatt +
                ", supportTemp=" + supportTemp +
                ", supportSpO2=" + supportSpO2 +
                ", supportBattery=" + supportBattery +
                ", recordHRC=" + recordHRC +
                ", recordHRV=" + recordHRV +
                ", recordECG=" + recordECG +
                ", recordSpeed=" + recordSpeed +
                ", recordRPM=" + recordRPM +
                ", recordWatt=" + recordWatt +
                ", recordTemp=" + recordTemp +
                ", recordSpO2=" + recordSpO2 +
                ", recordBattery=" + recordBattery +
                ", calibrationFactorSpeed=" + calibrationFactorSpeed +
                ", recordIntervalTemp=" + recordIntervalTemp +
                ", recordIntervalSpO2=" + recordIntervalSpO2 +
                ", recordIntervalBattery=" + recordIntervalBattery +
                '}';
    }

    public void setUid(long uid) {
        this.uid = uid;
    }
    public long getUid() {
        return uid;
    }

    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }

    public String getHersteller() {
        return hersteller;
    }
    public void setHersteller(String hersteller) {
        this.hersteller = hersteller;
    }

    public String getWebsite() {
        return Website;
    }
    public void setWebsite(String website) {
        Website = website;
    }

    public String getSystemId() {
        return systemId;
    }
    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    public String getSerialNumber() {
        return serialNumber;
    }
    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }
    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public String getHardwareVersion() {
        return hardwareVersion;
    }
    public void setHardwareVersion(String hardwareVersion) {
        this.hardwareVersion = hardwareVersion;
    }

    public String getSoftwareVersion() {
        return softwareVersion;
    }
    public void setSoftwareVersion(String softwareVersion) {
        this.softwareVersion = softwareVersion;
    }

    public int getImgResource() {
        return imgResource;
    }
    public void setImgResource(int imgResource) {
        this.imgResource = imgResource;
    }

    public EquipmentType getEquipmentType() {
        return equipmentType;
    }
    public void setEquipmentType(EquipmentType equipmentType) {
        this.equipmentType = equipmentType;
    }

    public BluetoothInfo getBluetoothInfo() {
        return bluetoothInfo;
    }
    public void setBluetoothInfo(BluetoothInfo BluetoothInfo) {
        this.bluetoothInfo = BluetoothInfo;
    }

    public ANTplusDevice getAnTplusDevice() {
        return anTplusDevice;
    }
    public void setAnTplusDevice(ANTplusDevice anTplusDevice) {
        this.anTplusDevice = anTplusDevice;
    }

    public boolean isAktivHRSensor() {
        return aktivHRSensor;
    }
    public void setAktivHRSensor(boolean aktivHRSensor) {
        this.aktivHRSensor = aktivHRSensor;
    }

    public boolean isAktivSensor() {
        return aktivSensor;
    }
    public void setAktivSensor(boolean aktivSensor) {
        this.aktivSensor = aktivSensor;
    }

    public boolean isSearchBonded() {return searchBonded;}
    public void setSearchBonded(boolean searchBonded)  {this.searchBonded = searchBonded;}

    /**
     * Returns 0, SUPPORTFEATURE or whatever value a caller stored through the setter. The other
     * support getters and setters below work the same way.
     */
    public int getSupportHRC() {
        return supportHRC;
    }
    public void setSupportHRC(int supportHRC) {
        this.supportHRC = supportHRC;
    }

    public int getSupportHRV() {
        return supportHRV;
    }
    public void setSupportHRV(int supportHRV) {
        this.supportHRV = supportHRV;
    }

    public int getSupportECG() {
        return supportECG;
    }
    public void setSupportECG(int supportECG) {
        this.supportECG = supportECG;
    }

    public int getSupportSpeed() {
        return supportSpeed;
    }
    public void setSupportSpeed(int supportSpeed) {
        this.supportSpeed = supportSpeed;
    }

    public int getSupportRPM() {
        return supportRPM;
    }
    public void setSupportRPM(int supportRPM) {
        this.supportRPM = supportRPM;
    }

    public int getSupportWatt() {
        return supportWatt;
    }
    public void setSupportWatt(int supportWatt) {
        this.supportWatt = supportWatt;
    }

    public int getSupportTemp() {
        return supportTemp;
    }
    public void setSupportTemp(int supportTemp) {
        this.supportTemp = supportTemp;
    }

    public int getSupportSpO2() {
        return supportSpO2;
    }
    public void setSupportSpO2(int supportSpO2) {
        this.supportSpO2 = supportSpO2;
    }

    public int getSupportBattery() {
        return supportBattery;
    }
    public void setSupportBattery(int supportBattery) {
        this.supportBattery = supportBattery;
    }

    /**
     * Starts as StateDevice.NONE. Besides this setter, subclasses and classes in the same package
     * can write the field directly, because it is protected.
     */
    public StateDevice getConnectionState() {
        return connectionState;
    }
    public void setConnectionState(StateDevice connectionState) {
        this.connectionState = connectionState;
    }

    /**
     * The record switches all start false. Setting one does not change the matching support value,
     * and the reverse holds too.
     */
    public boolean isRecordHRC() {
        return recordHRC;
    }
    public void setRecordHRC(boolean recordHRC) {
        this.recordHRC = recordHRC;
    }

    public boolean isRecordHRV() {
        return recordHRV;
    }
    public void setRecordHRV(boolean recordHRV) {
        this.recordHRV = recordHRV;
    }

    public boolean isRecordECG() {
        return recordECG;
    }
    public void setRecordECG(boolean recordECG) {
        this.recordECG = recordECG;
    }

    public boolean isRecordSpeed() {
        return recordSpeed;
    }
    public void setRecordSpeed(boolean recordSpeed) {
        this.recordSpeed = recordSpeed;
    }

    public boolean isRecordRPM() {
        return recordRPM;
    }
    public void setRecordRPM(boolean recordRPM) {
        this.recordRPM = recordRPM;
    }

    public boolean isRecordWatt() {
        return recordWatt;
    }
    public void setRecordWatt(boolean recordWatt) {
        this.recordWatt = recordWatt;
    }

    public boolean isRecordTemp() {
        return recordTemp;
    }
    public void setRecordTemp(boolean recordTemp) {
        this.recordTemp = recordTemp;
    }

    public boolean isRecordSpO2() {
        return recordSpO2;
    }
    public void setRecordSpO2(boolean recordSpO2) {
        this.recordSpO2 = recordSpO2;
    }

    public boolean isRecordBattery() {
        return recordBattery;
    }
    public void setRecordBattery(boolean recordBattery) {
        this.recordBattery = recordBattery;
    }

    /**
     * Defaults to 1.0; this class only stores and returns the factor.
     */
    public double getCalibrationFactorSpeed() {
        return calibrationFactorSpeed;
    }
    public void setCalibrationFactorSpeed(double calibrationFactorSpeed) {
        this.calibrationFactorSpeed = calibrationFactorSpeed;
    }

    /**
     * The defaults are 10 for temperature and SpO2 and 60 for battery; this class does not fix
     * their unit.
     */
    public int getRecordIntervalTemp() {
        return recordIntervalTemp;
    }
    public void setRecordIntervalTemp(int recordIntervalTemp) {
        this.recordIntervalTemp = recordIntervalTemp;
    }

    public int getRecordIntervalSpO2() {
        return recordIntervalSpO2;
    }
    public void setRecordIntervalSpO2(int recordIntervalSpO2) {
        this.recordIntervalSpO2 = recordIntervalSpO2;
    }

    public int getRecordIntervalBattery() {
        return recordIntervalBattery;
    }
    public void setRecordIntervalBattery(int recordIntervalBattery) {
        this.recordIntervalBattery = recordIntervalBattery;
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }
    public void setBatteryLevel(int batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    /**
     * Reads the instance constant EQUIPMENTVERSION, which is 1 for sensors created here.
     */
    public int getEquipmentVersion() {
        return EQUIPMENTVERSION;
    }
}
