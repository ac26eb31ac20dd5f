/*
 * Builds the byte payloads for a treadmill's data stream. getFitnessMachineFeaturesArray turns a
 * Hometrainer's capabilities into an 8-byte feature bitmap, and setFlagsFromFitnessMachineFeature
 * maps that bitmap onto the two flag bytes that choose which optional fields are sent. The setters
 * hold the latest measurements, and getBytesList packs the chosen fields into one packet or, when
 * they do not fit, into two. The flags are instance state shared by those steps, so they must be
 * set before getBytesList runs; with both flag bytes at 0 the result is one 4-byte packet holding
 * only the flag bytes and the instantaneous speed.
 */
package com.nordabex.myhomefit.Service.BroadcastHelper;

import com.nordabex.myhomefit.Fields.Hometrainer;
import com.nordabex.myhomefit.Utility.ByteUtiles;
import com.nordabex.myhomefit.Utility.MyLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Holds one snapshot of measurements; setters overwrite fields in place and getBytesList reads
 * whatever values are current at the moment it is called.
 */
public class FTMS_TreadmillData {

    /**
     * Selection masks read by getBytesList, where a set bit asks for the matching optional field.
     * Bit 0 of the first byte is never read for selection, because getBytesList decides that bit
     * itself from whether the data had to be split.
     */
    byte flags_to_send_1;
    byte flags_to_send_2;

    /**
     * Int fields are passed to int16ToBytesLSOMSO when serialized, and the size checks in
     * getBytesList count each result as two bytes.
     */
    int instantaneousSpeed;
    int averageSpeed;
    /**
     * Distance is kept already encoded as three bytes; setTotalDistance fills it and getBytesList
     * copies it unchanged.
     */
    byte[] totalDistance = new byte[3];
    //
    int inclination;
    int rampAngleSetting;
    //
    int positiveElevationGain;
    int negativeElevationGain;
    //
    byte instantaneousPace;
    byte averagePace;
    //
    int totalEnergy;
    int energyPerHour;
    byte energyPerMinute;
    //
    byte heartRate;
    byte metabolicEquivalent;
    //
    int elapsedTime;
    int remainingTime;
    //
    int forceOnBelt;
    int powerOutput;

    /**
     * dummy1 to dummy3 exist only to feed the array below, and must be declared above it because
     * Java field initializers run in textual order and may not read later fields by simple name.
     */
    byte[] dummy1 = ByteUtiles.int16ToBytesLSOMSO(80);
    byte[] dummy2 = ByteUtiles.int16ToBytesLSOMSO(2000);
    byte[] dummy3 = ByteUtiles.int16ToBytesLSOMSO(10);
    /**
     * Six bytes: the encodings of 80, 2000 and 10 in that order, each contributing its [0] byte
     * and then its [1] byte.
     */
    public byte[] supportedSpeedRangeArray = {
            dummy1[0], dummy1[1],
            dummy2[0], dummy2[1],
            dummy3[0], dummy3[1]
    };

    byte[] dummy4 = ByteUtiles.int16ToBytesLSOMSO(0);      // Data Format Inclination Grade in %
    byte[] dummy5 = ByteUtiles.int16ToBytesLSOMSO(120);
    byte[] dummy6 = ByteUtiles.int16ToBytesLSOMSO(10);
    /**
     * Same layout as the speed range, built from 0, 120 and 10.
     */
    public byte[] supportedInclinationRangeArray = {
            dummy4[0], dummy4[1],
            dummy5[0], dummy5[1],
            dummy6[0], dummy6[1],
    };
    //
    byte[] dummy7 = ByteUtiles.int16ToBytesLSOMSO(0);      // Data Format Electric Watt
    byte[] dummy8 = ByteUtiles.int16ToBytesLSOMSO(120);
    byte[] dummy9 = ByteUtiles.int16ToBytesLSOMSO(1);
    /**
     * Same layout again, built from 0, 120 and 1.
     */
    public byte[] supportedPowerRangeArray = {
            dummy7[0], dummy7[1],
            dummy8[0], dummy8[1],
            dummy9[0], dummy9[1]
    };
    //
    public byte[] supportedHeartrateRangeArray = {
            40,                 // 40 <= BPM
            -36,                // <= 220 BPM
            1                   // 1 BPM
    };



    /**
     * All state comes from field initializers, so flags and measurements start at 0 until set.
     */
    public FTMS_TreadmillData() {

    }

    /**
     * Only five bits can end up set: byte 0 bit 3, byte 1 bit 2, byte 4 bits 0 and 1, and byte 5
     * bit 5, the last one for every trainer. Example: a trainer with incline, no heart-rate
     * control and incline broadcasting enabled gets byte 0 bit 3, byte 4 bit 1 and byte 5 bit 5.
     */
    public byte[] getFitnessMachineFeaturesArray(Hometrainer hometrainer){
        byte[] fitnessMachineFeaturesArray = {0, 0, 0, 0, 0, 0, 0, 0};
        byte currentByte = 0;
        // Byte 0
        //      Average Speed Supported ,        Cadence Supported               ,     Total Distance Supported      ,                Inclination Supported           ,        Elevation Gain Supported,          Pace Supported          ,     Step Count Supported
        currentByte = ByteUtiles.updateBit(currentByte, 0                           , false);
        currentByte = ByteUtiles.updateBit(currentByte, 1                           , false);
        currentByte = ByteUtiles.updateBit(currentByte, 2                           , false);
        // setFlagsFromFitnessMachineFeature reads this bit back as the inclination flag, so an
        // incline-capable trainer has inclination and ramp angle in its packets.
        currentByte = ByteUtiles.updateBit(currentByte, 3                           , hometrainer.hasIncline());
        currentByte = ByteUtiles.updateBit(currentByte, 4                           , false);
        currentByte = ByteUtiles.updateBit(currentByte, 5                           , false);
        currentByte = ByteUtiles.updateBit(currentByte, 6                           , false);
        currentByte = ByteUtiles.updateBit(currentByte, 7                           , false);
        fitnessMachineFeaturesArray[0] = currentByte;
        // Byte 1
        currentByte = 0;
        currentByte = ByteUtiles.updateBit(currentByte, 0                           , false);
        currentByte = ByteUtiles.updateBit(currentByte, 1                           , false);
        // This is the bit that setFlagsFromFitnessMachineFeature turns into the heart-rate flag.
        currentByte = ByteUtiles.updateBit(currentByte, 2                           , hometrainer.hasHrc());
        currentByte = ByteUtiles.updateBit(currentByte, 3                           , false);
        currentByte = ByteUtiles.updateBit(currentByte, 4                           , false);
        currentByte = ByteUtiles.updateBit(currentByte, 5                           , false);
        currentByte = ByteUtiles.updateBit(currentByte, 6                           , false);
        currentByte = ByteUtiles.updateBit(currentByte, 7                           , false);
        fitnessMachineFeaturesArray[1] = currentByte;
        // Byte 2 too be done
        currentByte = 0;
        currentByte = ByteUtiles.updateBit(currentByte, 0                           , false);
        // Index 3 is skipped because the next block writes index 4, so byte 3 keeps its initial 0.
        fitnessMachineFeaturesArray[2] = currentByte;
        // Byte 4
        //      Speed Target Setting Supported,                       Inclination Target Setting Supported              ,     Resistance Level Target Setting Supported      , Power Target Setting Supported     , Expended Energy Target Setting Supported, Step Number Target Setting Supported, Short Distance Target Setting Supported, Time Target Setting Supported
        currentByte = 0;
        // Both conditions must hold; a trainer with electric level control that does not broadcast
        // speed leaves bit 0 clear.
        currentByte = ByteUtiles.updateBit(currentByte, 0                           , hometrainer.hasLevelElektrisch() && hometrainer.isBroadcastSpeed());
        // Needs both an incline and incline broadcasting; an incline alone sets only byte 0 bit 3.
        currentByte = ByteUtiles.updateBit(currentByte, 1                           , hometrainer.hasIncline() && hometrainer.isBroadcastIncline());
        currentByte = ByteUtiles.updateBit(currentByte, 2                           , false);
        currentByte = ByteUtiles.updateBit(currentByte, 3                           , false);
        currentByte = ByteUtiles.updateBit(currentByte, 4                           , false);
        currentByte = ByteUtiles.updateBit(currentByte, 5                           , false);
        currentByte = ByteUtiles.updateBit(currentByte, 6                           , false);
        currentByte = ByteUtiles.updateBit(currentByte, 7                           , false);
        fitnessMachineFeaturesArray[4] = currentByte;
        // Byte 5
        //      Heart Rate Target Setting Supported,                       Target Power Zones Supported                      ,     Target Heart Rate Zones Supported
        currentByte = 0;
        currentByte = ByteUtiles.updateBit(currentByte, 0                           , false);
        currentByte = ByteUtiles.updateBit(currentByte, 1                           , false);
        currentByte = ByteUtiles.updateBit(currentByte, 2                           , false);
        currentByte = ByteUtiles.updateBit(currentByte, 3                           , false);
        currentByte = ByteUtiles.updateBit(currentByte, 4                           , false);
        // Set unconditionally, independent of hometrainer.
        currentByte = ByteUtiles.updateBit(currentByte, 5                           , true);
        currentByte = ByteUtiles.updateBit(currentByte, 6                           , false);
        currentByte = ByteUtiles.updateBit(currentByte, 7                           , false);
        fitnessMachineFeaturesArray[5] = currentByte;
        // Byte 6
        //      too be done          ,               too be done        ,     too be done  , too be done     , too be done   , too be done  , too be done    , too be done
        currentByte = 0;
        currentByte = ByteUtiles.updateBit(currentByte, 0                           , false);
        currentByte = ByteUtiles.updateBit(currentByte, 1                           , false);
        currentByte = ByteUtiles.updateBit(currentByte, 2                           , false);
        currentByte = ByteUtiles.updateBit(currentByte, 3                           , false);
        currentByte = ByteUtiles.updateBit(currentByte, 4                           , false);
        currentByte = ByteUtiles.updateBit(currentByte, 5                           , false);
        currentByte = ByteUtiles.updateBit(currentByte, 6                           , false);
        currentByte = ByteUtiles.updateBit(currentByte, 7                           , false);
        fitnessMachineFeaturesArray[6] = currentByte;

        // Byte 7 is never assigned and stays 0.
        return fitnessMachineFeaturesArray;
    }

    /**
     * Reads only bytes 0 and 1 of the argument, so it needs at least two elements or an
     * ArrayIndexOutOfBoundsException is thrown. With the output of getFitnessMachineFeaturesArray
     * only byte 0 bit 3 and byte 1 bit 2 can be set, so the result is at most the inclination flag
     * (first byte bit 3) and the heart-rate flag (second byte bit 0).
     */
    public void setFlagsFromFitnessMachineFeature(byte[] _fitnessMachineFeaturesArray){
        // Reset first so no flag from an earlier call survives; bits 5 to 7 of the second byte are
        // never written afterwards and stay 0.
        flags_to_send_1 = 0;
        flags_to_send_2 = 0;
        // Byte 0 Flag 1
        flags_to_send_1 = ByteUtiles.updateBit(flags_to_send_1  , 0       , false);
        flags_to_send_1 = ByteUtiles.updateBit(flags_to_send_1  , 1       , ByteUtiles.isSet(_fitnessMachineFeaturesArray[0], 0));    // Flag = Average Speed
        flags_to_send_1 = ByteUtiles.updateBit(flags_to_send_1  , 2       , ByteUtiles.isSet(_fitnessMachineFeaturesArray[0], 2));    // Flag = Total Distance
        flags_to_send_1 = ByteUtiles.updateBit(flags_to_send_1  , 3       , ByteUtiles.isSet(_fitnessMachineFeaturesArray[0], 3));    // Flag = Inclination
        flags_to_send_1 = ByteUtiles.updateBit(flags_to_send_1  , 4       , ByteUtiles.isSet(_fitnessMachineFeaturesArray[0], 4));    // Flag = Elevation Gain
        flags_to_send_1 = ByteUtiles.updateBit(flags_to_send_1  , 5       , ByteUtiles.isSet(_fitnessMachineFeaturesArray[0], 5));    // Flag = Pace
        // Bits 5 and 6 both follow feature bit 5, so instantaneous and average pace are always
        // requested together.
        flags_to_send_1 = ByteUtiles.updateBit(flags_to_send_1  , 6       , ByteUtiles.isSet(_fitnessMachineFeaturesArray[0], 5));    // Flag = Pace
        flags_to_send_1 = ByteUtiles.updateBit(flags_to_send_1  , 7       , ByteUtiles.isSet(_fitnessMachineFeaturesArray[1], 1));    // Flag = Expended Energy
        // Byte 1 Flag 2
        flags_to_send_2 = ByteUtiles.updateBit(flags_to_send_2  , 0       , ByteUtiles.isSet(_fitnessMachineFeaturesArray[1], 2)); // Flag = Heart Rate
        // Bits 1 to 4 copy feature byte 1 bits 3, 4, 5 and 7 in that order, skipping feature bit
        // 6.
        flags_to_send_2 = ByteUtiles.updateBit(flags_to_send_2  , 1       , ByteUtiles.isSet(_fitnessMachineFeaturesArray[1], 3));
        flags_to_send_2 = ByteUtiles.updateBit(flags_to_send_2  , 2       , ByteUtiles.isSet(_fitnessMachineFeaturesArray[1], 4));
        flags_to_send_2 = ByteUtiles.updateBit(flags_to_send_2  , 3       , ByteUtiles.isSet(_fitnessMachineFeaturesArray[1], 5));
        flags_to_send_2 = ByteUtiles.updateBit(flags_to_send_2  , 4       , ByteUtiles.isSet(_fitnessMachineFeaturesArray[1], 7));
    }

    /**
     * These overwrite whatever setFlagsFromFitnessMachineFeature produced; whichever runs last
     * decides the fields that getBytesList emits.
     */
    public void setFlags_to_send_1(byte _flag) {this.flags_to_send_1 = _flag;}
    public void setFlags_to_send_2(byte _flag) {this.flags_to_send_2 = _flag;}

    public void setInstantaneousSpeed(int instantaneousSpeed) {this.instantaneousSpeed = instantaneousSpeed;}
    public void setAverageSpeed(int avgSpeed) {this.averageSpeed = avgSpeed;}
    /**
     * Keeps the low 24 bits, low byte first: 70000 (0x011170) becomes {0x70, 0x11, 0x01}. Higher
     * bits are dropped, and a negative value keeps its two's-complement low bytes.
     */
    public void setTotalDistance(int distance) {
        this.totalDistance[0] = (byte) (distance & 0xFF);
        this.totalDistance[1] = (byte) ((distance>>8) & 0xFF);
        this.totalDistance[2] = (byte) ((distance>>16) & 0xFF);
    }
    public void setInclination(int inclination) {this.inclination = inclination;}
    public void setRampAngleSetting(int rampAngleSetting) {this.rampAngleSetting = rampAngleSetting;}
    public void setPositiveElevationGain(int positiveElevationGain) {this.positiveElevationGain = positiveElevationGain;}
    public void setNegativeElevationGain(int negativeElevationGain) {this.negativeElevationGain = negativeElevationGain;}
    public void setInstantaneousPace(byte instantaneousPace) {this.instantaneousPace = instantaneousPace;}
    public void setAveragePace(byte averagePace) {this.averagePace = averagePace;}
    public void setTotalEnergy(int totalEnergy) {this.totalEnergy = totalEnergy;}
    public void setEnergyPerHour(int energyPerHour) {this.energyPerHour = energyPerHour;}
    public void setEnergyPerMinute(byte energyPerMinute) {this.energyPerMinute = energyPerMinute;}
    public void setHeartRate(byte heartRate) {this.heartRate = heartRate;}
    public void setMetabolicEquivalent(byte metabolicEquivalent) {this.metabolicEquivalent = metabolicEquivalent;}
    public void setElapsedTime(int elapsedTime) {this.elapsedTime = elapsedTime;}
    public void setRemainingTime(int remainingTime) {this.remainingTime = remainingTime;}
    public void setForceOnBelt(int forceOnBelt) {this.forceOnBelt = forceOnBelt;}
    public void setPowerOutput(int powerOutput) {this.powerOutput = powerOutput;}

    /**
     * Flags and byte fields print as signed decimals, and totalDistance prints as its raw bytes
     * rather than the assembled distance.
     */
    @Override
    public String toString(){
        return "FTMS_TreadmillData{" +
                "flags1=" + flags_to_send_1 +
                ", flags2=" + flags_to_send_2 +
                ", instantaneousSpeed=" + instantaneousSpeed +
                ", averageSpeed=" + averageSpeed +
                ", totalDistance=" + Arrays.toString(totalDistance) +
                ", inclination=" + inclination +
                ", rampAngleSetting=" + rampAngleSetting +
                ", positiveElevationGain=" + positiveElevationGain +
                ", negativeElevationGain=" + negativeElevationGain +
                ", instantaneousPace=" + instantaneousPace +
                ", averagePace=" + averagePace +
                ", totalEnergy=" + totalEnergy +
                ", energyPerHour=" + energyPerHour +
                ", energyPerMinute=" + energyPerMinute +
                ", heartRate=" + heartRate +
                ", metabolicEquivalent=" + metabolicEquivalent +
                ", elapsedTime=" + elapsedTime +
                ", remainingTime=" + remainingTime +
                ", forceOnBelt=" + forceOnBelt +
                ", powerOutput=" + powerOutput +
                '}';
    }

    /**
     * Visits optional fields in fixed order, first-byte bits 1 to 7 and then second-byte bits 0 to
     * 4. Each field goes into os1 if os1 would then hold at most 16 bytes, otherwise into os2, and
     * its bit is set in the flag bytes of the packet that carries it. A later, smaller field can
     * still fit in os1 after a larger one overflowed, so fields from both packets can interleave
     * in order.
     */
    public ArrayList<byte[]> getBytesList() {
        // Declared outside the try so the catch path can still return it; it is assigned by the
        // first statement inside, so any return hands back a list, possibly empty.
        ArrayList<byte[]> list = null;
        try {
            list = new ArrayList<>();
            // os1 gathers fields for the first packet and os2 the overflow; flag bytes and speed
            // are prepended later, once it is known whether a split happened.
            ByteArrayOutputStream os1 = new ByteArrayOutputStream();
            ByteArrayOutputStream os2 = new ByteArrayOutputStream();
            // Flag bytes of the first packet
            byte currentByte1 = 0;
            byte currentByte2 = 0;
            // Flag bytes of the second packet
            byte nextByte1 = 0;
            byte nextByte2 = 0;
            // Field summaries for the log line, built alongside the two streams.
            String logCurrentForStream1 = "";
            String logCurrentForStream2 = "";
            // Average Speed Supported (Bit 1)
            // Datafield = uint16
            if (ByteUtiles.isSet(flags_to_send_1, 1)) {
                // Each limit keeps os1 at or below 16 bytes after the write: 14 + 2 here, 13 + 3
                // for distance, 12 + 4 for paired fields, 15 + 1 for single bytes and 11 + 5 for
                // expended energy.
                if (os1.size() <= 14) {
                    currentByte1 = ByteUtiles.setBit(currentByte1, 1);
                    os1.write(ByteUtiles.int16ToBytesLSOMSO(averageSpeed));
                    logCurrentForStream1 += " avgSpeed: " + averageSpeed;
                }
                else {
                    nextByte1 = ByteUtiles.setBit(nextByte1, 1);
                    os2.write(ByteUtiles.int16ToBytesLSOMSO(averageSpeed));
                    logCurrentForStream2 += " avgSpeed: " + averageSpeed;
                }
            }

            // Total Distance Supported (Bit 2)
            // Datafield = uint24
            if (ByteUtiles.isSet(flags_to_send_1, 2)) {
                // The check happens before writing, so a field always lands whole in one packet
                // and is never split across both.
                if (os1.size() <= 13) {
                    currentByte1 = ByteUtiles.setBit(currentByte1, 2);
                    // The stored three bytes are written directly; byteArrayToInt is used only to
                    // build the log text.
                    os1.write(totalDistance);
                    logCurrentForStream1 += " distance: " + ByteUtiles.byteArrayToInt(totalDistance);
                }
                else {
                    nextByte1 = ByteUtiles.setBit(nextByte1, 2);
                    os2.write(totalDistance);
                    logCurrentForStream2 += " distance: " + ByteUtiles.byteArrayToInt(totalDistance);
                }
            }

            // Inclination Supported (Bit 3)
            // Datafield Name: inclination, rampAngleSetting, Type: sint16, uint16, Unit: percent, degree
            if (ByteUtiles.isSet(flags_to_send_1, 3)) {
                // Inclination and ramp angle travel as one 4-byte unit under a single bit, so
                // neither is ever sent alone.
                if (os1.size() <= 12) {
                    currentByte1 = ByteUtiles.setBit(currentByte1, 3);
                    os1.write(ByteUtiles.int16ToBytesLSOMSO(inclination));
                    os1.write(ByteUtiles.int16ToBytesLSOMSO(rampAngleSetting));
                    logCurrentForStream1 += " incline: " + inclination + " angel: " + rampAngleSetting;
                }
                else {
                    nextByte1 = ByteUtiles.setBit(nextByte1, 3);
                    os2.write(ByteUtiles.int16ToBytesLSOMSO(inclination));
                    os2.write(ByteUtiles.int16ToBytesLSOMSO(rampAngleSetting));
                    logCurrentForStream2 += " incline: " + inclination + " angel: " + rampAngleSetting;
                }
            }

            // Elevation Gain Supported (Bit 4)
            if (ByteUtiles.isSet(flags_to_send_1, 4)) {
                if (os1.size() <= 12) {
                    currentByte1 = ByteUtiles.setBit(currentByte1, 4);
                    os1.write(ByteUtiles.int16ToBytesLSOMSO(positiveElevationGain));
                    os1.write(ByteUtiles.int16ToBytesLSOMSO(negativeElevationGain));
                    logCurrentForStream1 += " positiveElevationGain: " + positiveElevationGain + " negativeElevationGain: " + negativeElevationGain;
                }
                else {
                    nextByte1 = ByteUtiles.setBit(nextByte1, 4);
                    os2.write(ByteUtiles.int16ToBytesLSOMSO(positiveElevationGain));
                    os2.write(ByteUtiles.int16ToBytesLSOMSO(negativeElevationGain));
                    logCurrentForStream2 += " positiveElevationGain: " + positiveElevationGain + " negativeElevationGain: " + negativeElevationGain;
                }
            }

            // Pace Supported (Bit 5)
            // Instantaneous Pace Supported (Bit 5)
            if (ByteUtiles.isSet(flags_to_send_1, 5)) {
                if (os1.size() <= 15) {
                    currentByte1 = ByteUtiles.setBit(currentByte1, 5);
                    os1.write(instantaneousPace);
                    logCurrentForStream1 += " pace: " + instantaneousPace;
                }
                else {
                    nextByte1 = ByteUtiles.setBit(nextByte1, 5);
                    os2.write(instantaneousPace);
                    logCurrentForStream2 += " pace: " + instantaneousPace;
                }
            }

            // Pace Supported (Bit 6)
            // Average Pace Supported (Bit 6)
            if (ByteUtiles.isSet(flags_to_send_1, 6)) {
                if (os1.size() <= 15) {
                    currentByte1 = ByteUtiles.setBit(currentByte1, 6);
                    os1.write(averagePace);
                    logCurrentForStream1 += " avgpace: " + averagePace;
                }
                else {
                    nextByte1 = ByteUtiles.setBit(nextByte1, 6);
                    os2.write(averagePace);
                    logCurrentForStream2 += " avgpace: " + averagePace;
                }
            }

            // Expended Energy Supported (Bit 7)
            if (ByteUtiles.isSet(flags_to_send_1, 7)) {
                // Five bytes under one bit: total energy and energy per hour as two bytes each,
                // then energy per minute as one byte.
                if (os1.size() <= 11) {
                    currentByte1 = ByteUtiles.setBit(currentByte1, 7);
                    os1.write(ByteUtiles.int16ToBytesLSOMSO(totalEnergy));
                    os1.write(ByteUtiles.int16ToBytesLSOMSO(energyPerHour));
                    os1.write(energyPerMinute);
                    logCurrentForStream1 += " calory: " + totalEnergy + " energyPerHour: " + energyPerHour + " energyPerMinute: " + energyPerMinute;
                }
                else {
                    nextByte1 = ByteUtiles.setBit(nextByte1, 7);
                    os2.write(ByteUtiles.int16ToBytesLSOMSO(totalEnergy));
                    os2.write(ByteUtiles.int16ToBytesLSOMSO(energyPerHour));
                    os2.write(energyPerMinute);
                    logCurrentForStream2 += " calory: " + totalEnergy + " energyPerHour: " + energyPerHour + " energyPerMinute: " + energyPerMinute;
                }
            }

            // Heart Rate Supported (Bit 0)
            if (ByteUtiles.isSet(flags_to_send_2, 0)) {
                // Second-byte fields set bits in currentByte2 or nextByte2 but are measured
                // against the same os1, so they share the 16-byte limit with first-byte fields.
                if (os1.size() <= 15) {
                    currentByte2 = ByteUtiles.setBit(currentByte2, 0);
                    os1.write(heartRate);
                    logCurrentForStream1 += " hr: " + heartRate;
                }
                else {
                    nextByte2 = ByteUtiles.setBit(nextByte2, 0);
                    os2.write(heartRate);
                    logCurrentForStream2 += " hr: " + heartRate;
                }
            }

            // Metabolic Equivalent Supported (Bit 1)
            if (ByteUtiles.isSet(flags_to_send_2, 1)) {
                if (os1.size() <= 15) {
                    currentByte2 = ByteUtiles.setBit(currentByte2, 1);
                    os1.write(metabolicEquivalent);
                    logCurrentForStream1 += " mE: " + metabolicEquivalent;
                }
                else {
                    nextByte2 = ByteUtiles.setBit(nextByte2, 1);
                    os2.write(metabolicEquivalent);
                    logCurrentForStream2 += " mE: " + metabolicEquivalent;
                }
            }

            // Elapsed Time Supported (Bit 2)
            if (ByteUtiles.isSet(flags_to_send_2, 2)) {
                if (os1.size() <= 14) {
                    currentByte2 = ByteUtiles.setBit(currentByte2, 2);
                    os1.write(ByteUtiles.int16ToBytesLSOMSO(elapsedTime));
                    logCurrentForStream1 += " time: " + elapsedTime;
                }
                else {
                    nextByte2 = ByteUtiles.setBit(nextByte2, 2);
                    os2.write(ByteUtiles.int16ToBytesLSOMSO(elapsedTime));
                    logCurrentForStream2 += " time: " + elapsedTime;
                }
            }

            // Remaining Time Supported (Bit 3)
            if (ByteUtiles.isSet(flags_to_send_2, 3)) {
                if (os1.size() <= 14) {
                    currentByte2 = ByteUtiles.setBit(currentByte2, 3);
                    os1.write(ByteUtiles.int16ToBytesLSOMSO(remainingTime));
                    logCurrentForStream1 += " resttime: " + remainingTime;
                }
                else {
                    nextByte2 = ByteUtiles.setBit(nextByte2, 3);
                    os2.write(ByteUtiles.int16ToBytesLSOMSO(remainingTime));
                    logCurrentForStream2 += " resttime: " + remainingTime;
                }
            }

            // Force on Belt and Power Output Supported (Bit 4)
            if (ByteUtiles.isSet(flags_to_send_2, 4)) {
                if (os1.size() <= 12) {
                    currentByte2 = ByteUtiles.setBit(currentByte2, 4);
                    os1.write(ByteUtiles.int16ToBytesLSOMSO(forceOnBelt));
                    os1.write(ByteUtiles.int16ToBytesLSOMSO(powerOutput));
                    logCurrentForStream1 += " forceOnBelt: " + forceOnBelt + " powerOutput: " + powerOutput;
                }
                else {
                    nextByte2 = ByteUtiles.setBit(nextByte2, 4);
                    os2.write(ByteUtiles.int16ToBytesLSOMSO(forceOnBelt));
                    os2.write(ByteUtiles.int16ToBytesLSOMSO(powerOutput));
                    logCurrentForStream2 += " forceOnBelt: " + forceOnBelt + " powerOutput: " + powerOutput;
                }
            }

            // Worked example with distance, inclination, expended energy, heart rate, elapsed
            // time, remaining time and force/power requested: os1 grows to 3, 7, 12, 13 and 15.
            // Remaining time (15 > 14) and force/power (15 > 12) then go to os2, which ends at 6
            // bytes.
            byte[] byteArray1 = os1.toByteArray();
            byte[] byteArray2 = os2.toByteArray();
            // A non-empty os2 means a split; in the example the first packet is 2 + 15 = 17 bytes
            // and the second is 2 + 2 + 6 = 10.
            if (byteArray2.length > 0) {
                // First packet: bit 0 set, no instantaneous speed
                ByteArrayOutputStream os1_ = new ByteArrayOutputStream();
                os1_.write(ByteUtiles.setBit(currentByte1, 0));
                os1_.write(currentByte2);
                os1_.write(byteArray1);
                list.add(os1_.toByteArray());

                ByteArrayOutputStream os2_ = new ByteArrayOutputStream();
                // The second packet's first flag byte never has bit 0 set, which marks it as the
                // packet carrying the speed.
                os2_.write(nextByte1);
                os2_.write(nextByte2);
                // Instantaneous speed sits right after the flag bytes and before any optional
                // field, in whichever packet carries it.
                os2_.write(ByteUtiles.int16ToBytesLSOMSO(instantaneousSpeed));
                os2_.write(byteArray2);
                list.add(os2_.toByteArray());

                // On the split path only the second packet's contents are logged.
                MyLog.info("Stream 2: (" + ByteUtiles.bytetoBinString(nextByte1) + " " + ByteUtiles.bytetoBinString(nextByte2) + ") Data: Speed: " + instantaneousSpeed + logCurrentForStream2);
            }
            else {
                // Without a split there is one packet of flags, speed and os1, at most 2 + 2 + 16
                // = 20 bytes, with bit 0 of currentByte1 still clear. With only inclination and
                // heart rate requested it is 2 + 2 + 5 = 9 bytes.
                ByteArrayOutputStream os1_dummy = new ByteArrayOutputStream();
                os1_dummy.write(currentByte1);
                os1_dummy.write(currentByte2);
                os1_dummy.write(ByteUtiles.int16ToBytesLSOMSO(instantaneousSpeed));
                os1_dummy.write(byteArray1);
                list.add(os1_dummy.toByteArray());

                MyLog.info("Stream 1: (" + ByteUtiles.bytetoBinString(currentByte1) + ") (" + ByteUtiles.bytetoBinString(currentByte2) + ") Data: Speed: " + instantaneousSpeed + logCurrentForStream1);
            }
        } catch (IOException e) {
            // OutputStream.write(byte[]) declares IOException, so this catch is needed to compile;
            // after logging, the list is returned with whatever packets were already added.
            MyLog.error(e.getMessage());
        }
        return list;
    }
}
