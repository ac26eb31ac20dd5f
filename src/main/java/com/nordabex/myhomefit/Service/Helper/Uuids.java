/*
 * Maps the UUIDs met on Bluetooth GATT connections to readable names and builds log lines for
 * characteristic and descriptor callbacks. There are three lookup tables: standard
 * characteristics, standard descriptors and the app's own serial and custom ports. A
 * characteristic name is taken from the app's own table first, then the standard one, and falls
 * back to the raw UUID. Status codes are named by GattError, and values are printed as hex bytes
 * with their count.
 */
package com.nordabex.myhomefit.Service.Helper;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import java.util.UUID;

/**
 * Names of the GATT characteristics and descriptors the connectors meet, for the log.
 * GATTCharacteristic and GATTDescriptor hold Bluetooth SIG assigned numbers,
 * GATTMyHomeFITCharacteristic the vendor serial-port characteristics the trainer connectors use.
 */
public final class Uuids {

    /**
     * Only static members and nested enums exist, so no instance is ever made.
     */
    private Uuids() {
    }

    /**
     * Puts a 16-bit assigned number into the Bluetooth base UUID. For example, 0x2A37 becomes
     * 00002A37-0000-1000-8000-00805f9b34fb. The hex is upper case, but UUID.fromString and
     * UUID.equals work on the numeric value, so it still matches lower-case UUIDs from the stack.
     */
    public static UUID uuid16(final int uuid) {
        return UUID.fromString(String.format("%08X-0000-1000-8000-00805f9b34fb", uuid));
    }

    /**
     * Each constant pairs an assigned number with its display name. The UUID is built once in the
     * constructor when the enum loads.
     */
    public enum GATTCharacteristic {
        DeviceName(0x2A00, "Device Name"),
        Appearance(0x2A01, "Appearance"),
        PeripheralPreferredConnectionParameters(0x2A04, "Peripheral Preferred Connection Parameters"),
        ServiceChanged(0x2A05, "Service Changed"),
        BatteryLevel(0x2A19, "Battery Level"),
        SystemId(0x2A23, "System ID"),
        ModelNumberString(0x2A24, "Model Number String"),
        SerialNumberString(0x2A25, "Serial Number String"),
        FirmwareRevisionString(0x2A26, "Firmware Revision String"),
        HardwareRevisionString(0x2A27, "Hardware Revision String"),
        SoftwareRevisionString(0x2A28, "Software Revision String"),
        ManufacturerNameString(0x2A29, "Manufacturer Name String"),
        RegulatoryCertificationDataList(0x2A2A, "IEEE 11073-20601 Regulatory Certification Data List"),
        PnPId(0x2A50, "PnP ID"),
        HeartRateMeasurement(0x2A37, "Heart Rate Measurement"),
        BodySensorLocation(0x2A38, "Body Sensor Location"),
        HeartRateControlPoint(0x2A39, "Heart Rate Control Point"),
        RSCMeasurement(0x2A53, "RSC Measurement"),
        RSCFeature(0x2A54, "RSC Feature"),
        SCControlPoint(0x2A55, "SC Control Point"),
        CSCMeasurement(0x2A5B, "CSC Measurement"),
        CSCFeature(0x2A5C, "CSC Feature"),
        SensorLocation(0x2A5D, "Sensor Location"),
        CyclingPowerMeasurement(0x2A63, "Cycling Power Measurement"),
        CyclingPowerVector(0x2A64, "Cycling Power Vector"),
        CyclingPowerFeature(0x2A65, "Cycling Power Feature"),
        CyclingPowerControlPoint(0x2A66, "Cycling Power Control Point"),
        AerobicHeartRateLowerLimit(0x2A7E, "Aerobic Heart Rate Lower Limit"),
        AerobicThreshold(0x2A7F, "Aerobic Threshold"),
        Age(0x2A80, "Age"),
        AnaerobicHeartRateLowerLimit(0x2A81, "Anaerobic Heart Rate Lower Limit"),
        AnaerobicHeartRateUpperLimit(0x2A82, "Anaerobic Heart Rate Upper Limit"),
        AnaerobicThreshold(0x2A83, "Anaerobic Threshold"),
        AerobicHeartRateUpperLimit(0x2A84, "Aerobic Heart Rate Upper Limit"),
        DateOfBirth(0x2A85, "Date of Birth"),
        DateOfThresholdAssessment(0x2A86, "Date of Threshold Assessment"),
        EmailAddress(0x2A87, "Email Address"),
        FatBurnHeartRateLowerLimit(0x2A88, "Fat Burn Heart Rate Lower Limit"),
        FatBurnHeartRateUpperLimit(0x2A89, "Fat Burn Heart Rate Upper Limit"),
        FirstName(0x2A8A, "First Name"),
        FiveZoneHeartRateLimits(0x2A8B, "Five Zone Heart Rate Limits"),
        Gender(0x2A8C, "Gender"),
        HeartRateMax(0x2A8D, "Heart Rate Max"),
        Height(0x2A8E, "Height"),
        HipCircumference(0x2A8F, "Hip Circumference"),
        LastName(0x2A90, "Last Name"),
        MaximumRecommendedHeartRate(0x2A91, "Maximum Recommended Heart Rate"),
        RestingHeartRate(0x2A92, "Resting Heart Rate"),
        SportTypeForAerobicAndAnaerobicThresholds(0x2A93, "Sport Type for Aerobic and Anaerobic Thresholds"),
        ThreeZoneHeartRateLimits(0x2A94, "Three Zone Heart Rate Limits"),
        TwoZoneHeartRateLimit(0x2A95, "Two Zone Heart Rate Limit"),
        VO2Max(0x2A96, "VO2 Max"),
        WaistCircumference(0x2A97, "Waist Circumference"),
        Weight(0x2A98, "Weight"),
        DatabaseChangeIncrement(0x2A99, "Database Change Increment"),
        UserIndex(0x2A9A, "User Index"),
        UserControlPoint(0x2A9F, "User Control Point"),
        FitnessMachineFeature(0x2ACC, "Fitness Machine Feature"),
        TreadmillData(0x2ACD, "Treadmill Data"),
        CrossTrainerData(0x2ACE, "Cross Trainer Data"),
        StepClimberData(0x2ACF, "Step Climber Data"),
        StairClimberData(0x2AD0, "Stair Climber Data"),
        RowerData(0x2AD1, "Rower Data"),
        IndoorBikeData(0x2AD2, "Indoor Bike Data"),
        TrainingStatus(0x2AD3, "Training Status"),
        SupportedSpeedRange(0x2AD4, "Supported Speed Range"),
        SupportedInclinationRange(0x2AD5, "Supported Inclination Range"),
        SupportedResistanceLevelRange(0x2AD6, "Supported Resistance Level Range"),
        SupportedHeartRateRange(0x2AD7, "Supported Heart Rate Range"),
        SupportedPowerRange(0x2AD8, "Supported Power Range"),
        FitnessMachineControlPoint(0x2AD9, "Fitness Machine Control Point"),
        FitnessMachineStatus(0x2ADA, "Fitness Machine Status");

        /**
         * Comparing this stored UUID against the one a characteristic reports is the only way a
         * constant is found.
         */
        private final UUID uuid;
        private final String name;

        GATTCharacteristic(int assignedNumber, String name) {
            this.uuid = uuid16(assignedNumber);
            this.name = name;
        }

        public UUID getUuid() {
            return uuid;
        }

        public String getName() {
            return name;
        }

        /**
         * Walks every constant in order and returns the first whose UUID is equal. It returns null
         * for a null or unknown UUID, so callers must fall back to something else.
         */
        public static GATTCharacteristic getCharacteristicForUUID(UUID uuid) {
            if (uuid == null) return null;
            for (GATTCharacteristic c : values()) {
                if (c.uuid.equals(uuid)) return c;
            }
            return null;
        }
    }

    /**
     * Descriptor counterpart of GATTCharacteristic, built the same way from 16-bit numbers in the
     * 0x29xx range.
     */
    public enum GATTDescriptor {
        CharacteristicExtendedProperties(0x2900, "Characteristic Extended Properties"),
        CharacteristicUserDescription(0x2901, "Characteristic User Description"),
        ClientCharacteristicConfiguration(0x2902, "Client Characteristic Configuration"),
        ServerCharacteristicConfiguration(0x2903, "Server Characteristic Configuration"),
        CharacteristicPresentationFormat(0x2904, "Characteristic Presentation Format"),
        CharacteristicAggregateFormat(0x2905, "Characteristic Aggregate Format"),
        ValidRange(0x2906, "Valid Range"),
        ExternalReportReference(0x2907, "External Report Reference"),
        ReportReference(0x2908, "Report Reference");

        private final UUID uuid;
        private final String name;

        GATTDescriptor(int assignedNumber, String name) {
            this.uuid = uuid16(assignedNumber);
            this.name = name;
        }

        public UUID getUuid() {
            return uuid;
        }

        public String getName() {
            return name;
        }

        /**
         * Linear scan like the characteristic lookup; it returns null when nothing matches or the
         * UUID is null.
         */
        public static GATTDescriptor getDescriptorForUUID(UUID uuid) {
            if (uuid == null) return null;
            for (GATTDescriptor d : values()) {
                if (d.uuid.equals(uuid)) return d;
            }
            return null;
        }
    }

    /**
     * Unlike the other two tables, these entries are full UUID strings. Some share the base UUID,
     * and others use their own 128-bit values.
     */
    public enum GATTMyHomeFITCharacteristic {
        SerialPort_FFF1("0000fff1-0000-1000-8000-00805f9b34fb", "Serial Port Read (FFF1)"),
        SerialPort_FFF2("0000fff2-0000-1000-8000-00805f9b34fb", "Serial Port Write (FFF2)"),
        SerialPort_FFF3("0000fff3-0000-1000-8000-00805f9b34fb", "Serial Port Notify (FFF3)"),
        SerialPort_FFF4("0000fff4-0000-1000-8000-00805f9b34fb", "Serial Port (FFF4)"),
        SerialPort_FFF5("0000fff5-0000-1000-8000-00805f9b34fb", "Serial Port (FFF5)"),
        SerialPort_FFF6("0000fff6-0000-1000-8000-00805f9b34fb", "Serial Port RX/TX (FFF6)"),
        CustomPort_FA10("0000fa10-0000-1000-8000-00805f9b34fb", "Custom Port (FA10)"),
        CustomPort_FA11("0000fa11-0000-1000-8000-00805f9b34fb", "Custom Port (FA11)"),
        CustomPort_FA12("0000fa12-0000-1000-8000-00805f9b34fb", "Custom Port (FA12)"),
        SerialPort_49535343_1E4D("49535343-1e4d-4bd9-ba61-23c647249616", "Serial Port Read (49535343-1E4D)"),
        SerialPort_49535343_8841("49535343-8841-43f4-a8d4-ecbe34729bb3", "Serial Port Write (49535343-8841)"),
        SerialPort_49535343_4C8A("49535343-4c8a-39b3-2f49-511cff073b7e", "Serial Port (49535343-4C8A)"),
        SerialPort_HMM("0bf669f3-45f2-11e7-9598-0800200c9a66", "Serial Port (HMM)");

        private final UUID uuid;
        private final String name;

        /**
         * UUID.fromString accepts the lower-case strings above; a malformed string would fail as
         * soon as the enum loads.
         */
        GATTMyHomeFITCharacteristic(String uuid, String name) {
            this.uuid = UUID.fromString(uuid);
            this.name = name;
        }

        public UUID getUuid() {
            return uuid;
        }

        public String getName() {
            return name;
        }

        /**
         * Same rules as the standard lookup: the first equal UUID wins, and null means not found.
         */
        public static GATTMyHomeFITCharacteristic getCharacteristicForUUID(UUID uuid) {
            if (uuid == null) return null;
            for (GATTMyHomeFITCharacteristic c : values()) {
                if (c.uuid.equals(uuid)) return c;
            }
            return null;
        }
    }

    /** Name of a characteristic: the app's own table first, then the assigned numbers, else its UUID. */
    public static String getGATTCharacteristicName(BluetoothGattCharacteristic characteristic) {
        // Returns the text "null" rather than null, so the result can be joined into a log line
        // without a check.
        if (characteristic == null) return "null";
        // The app's table is searched first. None of its UUIDs appears in the standard table, so
        // the order only matters if a UUID is added to both.
        GATTMyHomeFITCharacteristic own = GATTMyHomeFITCharacteristic.getCharacteristicForUUID(characteristic.getUuid());
        if (own != null) return own.getName();
        GATTCharacteristic c = GATTCharacteristic.getCharacteristicForUUID(characteristic.getUuid());
        // An unknown characteristic shows its full UUID, so every characteristic still gets some
        // name.
        return c != null ? c.getName() : String.valueOf(characteristic.getUuid());
    }

    /** One log line for a characteristic callback; status -1 = notification (no status). */
    public static String GATTCharacteristicLogString(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Even with no characteristic, the status part is kept so the log still shows the outcome.
        if (characteristic == null) return "Characteristic: null" + statusString(status);
        // Example result: "Characteristic: Heart Rate Measurement (00002a37-...) value: (2) 00 48"
        // for a notification, where status is -1 and no status part appears.
        return "Characteristic: " + getGATTCharacteristicName(characteristic)
                + " (" + characteristic.getUuid() + ")" + statusString(status)
                + " value: " + valueString(characteristic.getValue());
    }

    /** One log line for a descriptor callback. */
    public static String GATTDescriptorLogString(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        // Descriptors are named only from the standard table, and unknown ones show their UUID.
        if (descriptor == null) return "Descriptor: null" + statusString(status);
        GATTDescriptor d = GATTDescriptor.getDescriptorForUUID(descriptor.getUuid());
        // Adds the owning characteristic's name, e.g. " of Heart Rate Measurement", so a Client
        // Characteristic Configuration write can be told apart per characteristic.
        String characteristic = descriptor.getCharacteristic() != null ? " of " + getGATTCharacteristicName(descriptor.getCharacteristic()) : "";
        return "Descriptor: " + (d != null ? d.getName() : String.valueOf(descriptor.getUuid())) + characteristic
                + statusString(status) + " value: " + valueString(descriptor.getValue());
    }

    private static String statusString(int status) {
        // -1 marks callbacks that carry no status, such as notifications, and yields nothing.
        if (status == -1) return "";
        // Success prints just the number, e.g. " status: 0"; anything else adds GattError's text,
        // e.g. " status: 5 (GATT INSUF AUTHENTICATION)".
        return " status: " + status + (status == BluetoothGatt.GATT_SUCCESS ? "" : " (" + GattError.parse(status) + ")");
    }

    private static String valueString(byte[] value) {
        // A null value prints "null", so a characteristic that has not yet been read still logs.
        if (value == null) return "null";
        StringBuilder sb = new StringBuilder("(" + value.length + ")");
        // The count comes first, then each byte in two hex digits. Formatting a byte with %X
        // treats it as unsigned, so {0x01, (byte) 0xFF} gives "(2) 01 FF".
        for (byte b : value) sb.append(String.format(" %02X", b));
        return sb.toString();
    }
}
