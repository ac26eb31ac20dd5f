/*
 * Builds the Fitness Machine Feature bytes for a home trainer and turns live bike readings into
 * one or two FTMS bike data packets. getFitnessMachineFeaturesArray derives an eight-byte
 * capability array from the Hometrainer. setFlagsFromFitnessMachineFeature reads such an array
 * into flags_to_send_1 and flags_to_send_2, which decide which values get sent. The setters store
 * the latest readings, and getBytesList packs the flagged values, always together with the
 * instantaneous speed, into byte arrays. setFlagsFromFitnessMachineFeature has to run before
 * getBytesList, because with both flag bytes at zero only the speed is packed.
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
 * Instances are mutable and hold one snapshot of readings; each getBytesList call encodes whatever
 * the fields hold at that moment.
 */
public class FTMS_BikeData {

    /**
     * Bit mask of values to pack: bit 0 is set by setFlagsFromFitnessMachineFeature but not read
     * by getBytesList, and bits 1 to 7 select average speed, cadence, average cadence, total
     * distance, resistance level, power and average power.
     */
    byte flags_to_send_1;
    /**
     * Second mask: bits 0 to 4 select the energy block, heart rate, metabolic equivalent, elapsed
     * time and remaining time.
     */
    byte flags_to_send_2;
    /**
     * Packed by every getBytesList call whatever the flags say, into the single packet or the
     * second one.
     */
    int instantaneousSpeed;
    int averageSpeed;
    int instantaneousCadence;
    int averageCadence;
    /**
     * Already encoded by setTotalDistance as three bytes, so getBytesList copies it unchanged and
     * its flag needs three bytes of room.
     */
    byte[] totalDistance = new byte[3];
    int resistanceLevel;
    int instantaneousPower;
    int averagePower;
    int totalEnergy;
    int energyPerHour;
    byte energyPerMinute;
    /**
     * Single-byte readings go out as one byte; Java bytes are signed, so a heart rate of 200
     * prints as -56 in toString and the log while the sent byte is still 0xC8.
     */
    byte heartRate;
    byte metabolicEquivalent;
    int elapsedTime;
    int remainingTime;

    /**
     * Returns a new eight-byte array whose bits come only from the Hometrainer's capability
     * getters; every other bit is cleared. Bytes 0 to 3 and 4 to 7 are built as separate groups,
     * and bytes 3 and 7 are always zero. Example: a trainer with RPM, electric level, heart rate
     * and watt support but no watt target gives 82 44 00 00 04 20 00 00 in hex.
     */
    public byte[] getFitnessMachineFeaturesArray(Hometrainer hometrainer) {
        byte[] result = new byte[8];

        //First Byte
        byte byte_1 = 0;
        boolean bit0_average_speed = false;
        // In this byte only cadence at bit 1 and resistance level at bit 7 depend on the trainer;
        // the other six bits are fixed false.
        boolean bit1_cadence = hometrainer.hasRPM();
        boolean bit2_total_distance = false;
        boolean bit3_inclinaion = false;
        boolean bit4_elevationGain = false;
        boolean bit5_paceI = false;
        boolean bit6_stepCount = false;
        boolean bit7_ResistenceLevel = hometrainer.hasLevelElektrisch();
        byte_1 = ByteUtiles.updateBit(byte_1, 0, bit0_average_speed);       // bit0_average_speed
        byte_1 = ByteUtiles.updateBit(byte_1, 1, bit1_cadence);             // bit1_cadence
        byte_1 = ByteUtiles.updateBit(byte_1, 2, bit2_total_distance);      // bit2_total_distance
        byte_1 = ByteUtiles.updateBit(byte_1, 3, bit3_inclinaion);          // bit3_inclinaion
        byte_1 = ByteUtiles.updateBit(byte_1, 4, bit4_elevationGain);       // bit4_elevationGain
        byte_1 = ByteUtiles.updateBit(byte_1, 5, bit5_paceI);               // bit5_paceI
        byte_1 = ByteUtiles.updateBit(byte_1, 6, bit6_stepCount);           // bit6_stepcount
        byte_1 = ByteUtiles.updateBit(byte_1, 7, bit7_ResistenceLevel);     // bit7_ResistenceLevel

        //Second Byte
        byte byte_2 = 0;
        boolean bit8_stride = false;
        boolean bit9_pace = false;
        // Heart rate at bit 2 and power at bit 6 are the only trainer-dependent bits of result[1];
        // setFlagsFromFitnessMachineFeature reads them back as the heart-rate and power send
        // flags.
        boolean bit10_HeartRate = hometrainer.hasHrc();
        boolean bit11_KaloriesDetail = false;
        boolean bit12_ElapsedTime = false;
        boolean bit13_MetabolicEquivalent = false;
        boolean bit14_Power = hometrainer.hasWatt();
        boolean bit15_RemainingTime = false;
        byte_2 = ByteUtiles.updateBit(byte_2, 0, bit8_stride);                  // bit8_stride
        byte_2 = ByteUtiles.updateBit(byte_2, 1, bit9_pace);                    // bit9_pace
        byte_2 = ByteUtiles.updateBit(byte_2, 2, bit10_HeartRate);              // bit10_HeartRate
        byte_2 = ByteUtiles.updateBit(byte_2, 3, bit11_KaloriesDetail);         // bit11_KaloriesDetail
        byte_2 = ByteUtiles.updateBit(byte_2, 4, bit12_ElapsedTime);            // bit12_ElapsedTime
        byte_2 = ByteUtiles.updateBit(byte_2, 5, bit13_MetabolicEquivalent);    // bit13_MetabolicEquivalent
        byte_2 = ByteUtiles.updateBit(byte_2, 6, bit14_Power);                  // bit14_Power (FTMS feature bit 14)
        byte_2 = ByteUtiles.updateBit(byte_2, 7, bit15_RemainingTime);          // bit15_RemainingTime

        // Third Byte
        byte byte_3 = 0;
        boolean bit16_ForceLine = false;
        // Only bit 0 of the third byte is touched and it is set false, so result[2] is always
        // zero.
        byte_3 = ByteUtiles.updateBit(byte_3, 0, bit16_ForceLine);

        //Fourth Byte
        byte byte_4 = byte_1;
        boolean bit17_PowerTarget = hometrainer.hasLevelElektrisch();
        boolean bit18_SupportWattTarget = hometrainer.isSupportWattTarget();
        boolean bit19_RRC = false;
        boolean bit20_AveragePower = false;
        boolean bit21_Output = false;
        byte_4 = ByteUtiles.updateBit(byte_4, 0, false);
        byte_4 = ByteUtiles.updateBit(byte_4, 1, false);
        byte_4 = ByteUtiles.updateBit(byte_4, 2, bit17_PowerTarget);
        byte_4 = ByteUtiles.updateBit(byte_4, 3, bit18_SupportWattTarget);
        byte_4 = ByteUtiles.updateBit(byte_4, 4, bit19_RRC);
        byte_4 = ByteUtiles.updateBit(byte_4, 5, bit20_AveragePower);
        byte_4 = ByteUtiles.updateBit(byte_4, 6, bit21_Output);
        byte_4 = ByteUtiles.updateBit(byte_4, 7, false);

        //Fith Byte
        byte byte_5 = byte_2;
        boolean bit22_HeartRatZone = false;
        boolean bit23_WindSpeed = false;
        boolean bit24_Lauf = false;
        boolean bit25_Power = hometrainer.hasLevelElektrisch();
        boolean bit26_ForceLine = false;
        byte_5 = ByteUtiles.updateBit(byte_5, 0, false);
        byte_5 = ByteUtiles.updateBit(byte_5, 1, false);
        byte_5 = ByteUtiles.updateBit(byte_5, 2, bit22_HeartRatZone);
        byte_5 = ByteUtiles.updateBit(byte_5, 3, bit23_WindSpeed);
        byte_5 = ByteUtiles.updateBit(byte_5, 4, bit24_Lauf);
        byte_5 = ByteUtiles.updateBit(byte_5, 5, bit25_Power);
        byte_5 = ByteUtiles.updateBit(byte_5, 6, bit26_ForceLine);
        byte_5 = ByteUtiles.updateBit(byte_5, 7, false);

        //Sixth Byte
        byte byte_6 = byte_3;
        byte_6 = ByteUtiles.updateBit(byte_6, 0, false);

        result[0] = byte_1;
        result[1] = byte_2;
        result[2] = byte_3;
        result[3] = 0;
        result[4] = byte_4;
        result[5] = byte_5;
        result[6] = byte_6;
        result[7] = 0x00;
        return result;
    }

    /**
     * Rebuilds both send masks from a feature array such as the one getFitnessMachineFeaturesArray
     * returns; only bytes 0 and 1 are read, and a shorter array throws on indexing. Both masks are
     * cleared first, so no flag from an earlier call survives. Example: features 82 44 give
     * flags_to_send_1 = 0x65 (bits 0, 2, 5, 6) and flags_to_send_2 = 0x02 (heart rate only).
     */
    public void setFlagsFromFitnessMachineFeature(byte[] fitnessMachineFeature) {
        flags_to_send_1 = 0x00;
        flags_to_send_2 = 0x00;
        flags_to_send_1 = ByteUtiles.updateBit(flags_to_send_1, 0, true);                 // representation of current speed
        // Feature byte 0 bits 1, 2 and 7 move to send bits 2, 4 and 5; bits 1, 3 and 7 of this
        // mask stay clear, so average speed, average cadence and average power are not packed
        // after this call.
        flags_to_send_1 = ByteUtiles.updateBit(flags_to_send_1, 2, ByteUtiles.isSet(fitnessMachineFeature[0], 1));              // Instantaneous Cadence Field present
        flags_to_send_1 = ByteUtiles.updateBit(flags_to_send_1, 4, ByteUtiles.isSet(fitnessMachineFeature[0], 2));              // Total Distance Field present
        flags_to_send_1 = ByteUtiles.updateBit(flags_to_send_1, 5, ByteUtiles.isSet(fitnessMachineFeature[0], 7));              // Resistence Level present

        // Feature byte 1 bits 1 to 5 each shift down one place into bits 0 to 4, so feature bit 2
        // enables heart rate and feature bit 4 enables elapsed time; with an array from
        // getFitnessMachineFeaturesArray only feature bit 2 can be set among them.
        flags_to_send_2 = ByteUtiles.updateBit(flags_to_send_2, 0, ByteUtiles.isSet(fitnessMachineFeature[1], 1));
        flags_to_send_2 = ByteUtiles.updateBit(flags_to_send_2, 1, ByteUtiles.isSet(fitnessMachineFeature[1], 2));
        flags_to_send_2 = ByteUtiles.updateBit(flags_to_send_2, 2, ByteUtiles.isSet(fitnessMachineFeature[1], 3));
        flags_to_send_2 = ByteUtiles.updateBit(flags_to_send_2, 3, ByteUtiles.isSet(fitnessMachineFeature[1], 4));
        flags_to_send_2 = ByteUtiles.updateBit(flags_to_send_2, 4, ByteUtiles.isSet(fitnessMachineFeature[1], 5));

        flags_to_send_1 = ByteUtiles.updateBit(flags_to_send_1, 6, ByteUtiles.isSet(fitnessMachineFeature[1], 6));              // Instantaneous Power Field present

    }

    public void setInstantaneousSpeed(int instantaneousSpeed) {
        this.instantaneousSpeed = instantaneousSpeed;
    }

    public void setAverageSpeed(int averageSpeed) {
        this.averageSpeed = averageSpeed;
    }

    public void setInstantaneousCadence(int instantaneousCadence) {
        this.instantaneousCadence = instantaneousCadence;
    }

    public void setAverageCadence(int averageCadence) {
        this.averageCadence = averageCadence;
    }

    /**
     * Keeps the low 24 bits, lowest byte first: 70000 (0x011170) becomes 70 11 01, and 16777217
     * wraps to 01 00 00, the same bytes as 1.
     */
    public void setTotalDistance(int totalDistance) {
        this.totalDistance[0] = (byte) (totalDistance & 0xff);
        this.totalDistance[1] = (byte) ((totalDistance >> 8) & 0xff);
        this.totalDistance[2] = (byte) ((totalDistance >> 16) & 0xff);
    }

    public void setResistanceLevel(int resistanceLevel) {
        this.resistanceLevel = resistanceLevel;
    }

    public void setInstantaneousPower(int instantaneousPower) {
        this.instantaneousPower = instantaneousPower;
    }

    public void setAveragePower(int averagePower) {
        this.averagePower = averagePower;
    }

    public void setTotalEnergy(int totalEnergy) {
        this.totalEnergy = totalEnergy;
    }

    public void setEnergyPerHour(int energyPerHour) {
        this.energyPerHour = energyPerHour;
    }

    public void setEnergyPerMinute(byte energyPerMinute) {
        this.energyPerMinute = energyPerMinute;
    }

    public void setHeartRate(byte heartRate) {
        this.heartRate = heartRate;
    }

    public void setMetabolicEquivalent(byte metabolicEquivalent) {
        this.metabolicEquivalent = metabolicEquivalent;
    }

    public void setElapsedTime(int elapsedTime) {
        this.elapsedTime = elapsedTime;
    }

    public void setRemainingTime(int remainingTime) {
        this.remainingTime = remainingTime;
    }

    /**
     * Bytes print as signed decimals, so flag masks with bit 7 set and totalDistance bytes above
     * 127 appear negative.
     */
    @Override
    public String toString() {
        return "FTMS_BikeData{" +
                "flags_to_send_1=" + flags_to_send_1 +
                ", flags_to_send_2=" + flags_to_send_2 +
                ", instantaneousSpeed=" + instantaneousSpeed +
                ", averageSpeed=" + averageSpeed +
                ", instantaneousCadence=" + instantaneousCadence +
                ", averageCadence=" + averageCadence +
                ", totalDistance=" + Arrays.toString(totalDistance) +
                ", resistanceLevel=" + resistanceLevel +
                ", instantaneousPower=" + instantaneousPower +
                ", averagePower=" + averagePower +
                ", totalEnergy=" + totalEnergy +
                ", energyPerHour=" + energyPerHour +
                ", energyPerMinute=" + energyPerMinute +
                ", heartRate=" + heartRate +
                ", metabolicEquivalent=" + metabolicEquivalent +
                ", elapsedTime=" + elapsedTime +
                ", remainingTime=" + remainingTime +
                '}';
    }

    /**
     * Packs the flagged fields in a fixed order into a data buffer for the first packet, moving a
     * field to a second buffer when it would push the first past 16 data bytes. Each packet starts
     * with its own two flag bytes describing only its own contents. Returns one array of at most
     * 20 bytes when everything fits, otherwise two; an IOException is logged and the list built so
     * far is returned.
     */
    public ArrayList<byte[]> getBytesList() {
        ArrayList<byte[]> result = null;

        try {
            result = new ArrayList<>();
            // fields that no longer fit into the first packet go into a second one
            ByteArrayOutputStream stream_1 = new ByteArrayOutputStream();
            ByteArrayOutputStream stream_2 = new ByteArrayOutputStream();
            // first and second flag byte of each packet
            byte flags_1 = 0;
            byte flags_2 = 0;
            byte flags_1_high = 0;
            byte flags_2_high = 0;

            // Text forms of each buffer's fields, used only for the log lines at the end.
            String content_1 = "";
            String content_2 = "";
            if (ByteUtiles.isSet(flags_to_send_1, 1)) {
                // A two-byte field enters the first buffer only while it holds at most 14 bytes,
                // keeping it at 16 or fewer; e.g. after cadence, distance and resistance (7 bytes)
                // power still fits, but at 15 bytes a further two-byte field moves to the second
                // buffer.
                if (stream_1.size() <= 14) {
                    flags_1 = ByteUtiles.setBit(flags_1, 1);
                    stream_1.write(ByteUtiles.int16ToBytesLSOMSO(averageSpeed));
                    content_1 = content_1 + " avgSpeed: " + averageSpeed;
                } else {
                    flags_2 = ByteUtiles.setBit(flags_2, 1);
                    stream_2.write(ByteUtiles.int16ToBytesLSOMSO(averageSpeed));
                    content_2 = content_2 + " avgSpeed: " + averageSpeed;
                }
            }
            if (ByteUtiles.isSet(flags_to_send_1, 2)) {
                if (stream_1.size() <= 14) {
                    flags_1 = ByteUtiles.setBit(flags_1, 2);
                    stream_1.write(ByteUtiles.int16ToBytesLSOMSO(instantaneousCadence));
                    content_1 = content_1 + " rpm: " + instantaneousCadence;
                } else {
                    flags_2 = ByteUtiles.setBit(flags_2, 2);
                    stream_2.write(ByteUtiles.int16ToBytesLSOMSO(instantaneousCadence));
                    content_2 = content_2 + " rpm: " + instantaneousCadence;
                }
            }
            if (ByteUtiles.isSet(flags_to_send_1, 3)) {
                if (stream_1.size() <= 14) {
                    flags_1 = ByteUtiles.setBit(flags_1, 3);
                    stream_1.write(ByteUtiles.int16ToBytesLSOMSO(averageCadence));
                    content_1 = content_1 + " avgrpm: " + averageCadence;
                } else {
                    flags_2 = ByteUtiles.setBit(flags_2, 3);
                    stream_2.write(ByteUtiles.int16ToBytesLSOMSO(averageCadence));
                    content_2 = content_2 + " avgrpm: " + averageCadence;
                }
            }
            if (ByteUtiles.isSet(flags_to_send_1, 4)) {
                // Distance takes three bytes, so its limit is 13; at 14 bytes buffered it goes to
                // the second buffer although a two-byte field would still fit.
                if (stream_1.size() <= 13) {
                    flags_1 = ByteUtiles.setBit(flags_1, 4);
                    stream_1.write(totalDistance);
                    content_1 = content_1 + " distance: " + ByteUtiles.byteArrayToInt(totalDistance);
                } else {
                    flags_2 = ByteUtiles.setBit(flags_2, 4);
                    stream_2.write(totalDistance);
                    content_2 = content_2 + " distance: " + ByteUtiles.byteArrayToInt(totalDistance);
                }
            }
            if (ByteUtiles.isSet(flags_to_send_1, 5)) {
                if (stream_1.size() <= 14) {
                    flags_1 = ByteUtiles.setBit(flags_1, 5);
                    stream_1.write(ByteUtiles.int16ToBytesLSOMSO(resistanceLevel));
                    content_1 = content_1 + " level: " + resistanceLevel;
                } else {
                    flags_2 = ByteUtiles.setBit(flags_2, 5);
                    stream_2.write(ByteUtiles.int16ToBytesLSOMSO(resistanceLevel));
                    content_2 = content_2 + " level: " + resistanceLevel;
                }
            }
            if (ByteUtiles.isSet(flags_to_send_1, 6)) {
                if (stream_1.size() <= 14) {
                    flags_1 = ByteUtiles.setBit(flags_1, 6);
                    stream_1.write(ByteUtiles.int16ToBytesLSOMSO(instantaneousPower));
                    content_1 = content_1 + " watt: " + instantaneousPower;
                } else {
                    flags_2 = ByteUtiles.setBit(flags_2, 6);
                    stream_2.write(ByteUtiles.int16ToBytesLSOMSO(instantaneousPower));
                    content_2 = content_2 + " watt: " + instantaneousPower;
                }
            }
            if (ByteUtiles.isSet(flags_to_send_1, 7)) {
                if (stream_1.size() <= 14) {
                    flags_1 = ByteUtiles.setBit(flags_1, 7);
                    stream_1.write(ByteUtiles.int16ToBytesLSOMSO(averagePower));
                    content_1 = content_1 + " avgwatt: " + averagePower;
                } else {
                    flags_2 = ByteUtiles.setBit(flags_2, 7);
                    stream_2.write(ByteUtiles.int16ToBytesLSOMSO(averagePower));
                    content_2 = content_2 + " avgwatt: " + averagePower;
                }
            }

            if (ByteUtiles.isSet(flags_to_send_2, 0)) {
                // The energy block is five bytes (total energy, energy per hour, energy per
                // minute) and moves as one unit, so it needs at most 11 bytes already buffered.
                if (stream_1.size() <= 11) {
                    flags_1_high = ByteUtiles.setBit(flags_1_high, 0);
                    stream_1.write(ByteUtiles.int16ToBytesLSOMSO(totalEnergy));
                    stream_1.write(ByteUtiles.int16ToBytesLSOMSO(energyPerHour));
                    // write(int) keeps the low eight bits, so the signed byte is sent unchanged.
                    stream_1.write(energyPerMinute);
                    content_1 = content_1 + " calory: " + totalEnergy + " energyPerHour: " + energyPerHour + " energyPerMinute: " + energyPerMinute;
                } else {
                    flags_2_high = ByteUtiles.setBit(flags_2_high, 0);
                    stream_2.write(ByteUtiles.int16ToBytesLSOMSO(totalEnergy));
                    stream_2.write(ByteUtiles.int16ToBytesLSOMSO(energyPerHour));
                    stream_2.write(energyPerMinute);
                    content_2 = content_2 + " calory: " + totalEnergy + " energyPerHour: " + energyPerHour + " energyPerMinute: " + energyPerMinute;
                }
            }

            if (ByteUtiles.isSet(flags_to_send_2, 1)) {
                // Each field is checked on its own, so a later one-byte field can still enter the
                // first buffer after a larger one moved: with 12 bytes buffered the energy block
                // goes to the second buffer, yet heart rate with limit 15 stays in the first.
                if (stream_1.size() <= 15) {
                    flags_1_high = ByteUtiles.setBit(flags_1_high, 1);
                    stream_1.write(heartRate);
                    content_1 = content_1 + " hr: " + heartRate;
                } else {
                    flags_2_high = ByteUtiles.setBit(flags_2_high, 1);
                    stream_2.write(heartRate);
                    content_2 = content_2 + " hr: " + heartRate;
                }
            }

            if (ByteUtiles.isSet(flags_to_send_2, 2)) {
                if (stream_1.size() <= 15) {
                    flags_1_high = ByteUtiles.setBit(flags_1_high, 2);
                    stream_1.write(metabolicEquivalent);
                    content_1 = content_1 + " mE: " + metabolicEquivalent;
                } else {
                    flags_2_high = ByteUtiles.setBit(flags_2_high, 2);
                    stream_2.write(metabolicEquivalent);
                    content_2 = content_2 + " mE: " + metabolicEquivalent;
                }
            }

            if (ByteUtiles.isSet(flags_to_send_2, 3)) {
                if (stream_1.size() <= 14) {
                    flags_1_high = ByteUtiles.setBit(flags_1_high, 3);
                    stream_1.write(ByteUtiles.int16ToBytesLSOMSO(elapsedTime));
                    content_1 = content_1 + " time: " + elapsedTime;
                } else {
                    flags_2_high = ByteUtiles.setBit(flags_2_high, 3);
                    stream_2.write(ByteUtiles.int16ToBytesLSOMSO(elapsedTime));
                    content_2 = content_2 + " time: " + elapsedTime;
                }
            }

            if (ByteUtiles.isSet(flags_to_send_2, 4)) {
                if (stream_1.size() <= 14) {
                    flags_1_high = ByteUtiles.setBit(flags_1_high, 4);
                    stream_1.write(ByteUtiles.int16ToBytesLSOMSO(remainingTime));
                    content_1 = content_1 + " resttime: " + remainingTime;
                } else {
                    flags_2_high = ByteUtiles.setBit(flags_2_high, 4);
                    stream_2.write(ByteUtiles.int16ToBytesLSOMSO(remainingTime));
                    content_2 = content_2 + " resttime: " + remainingTime;
                }
            }

            byte[] stream1_Data = stream_1.toByteArray();
            byte[] stream2_Data = stream_2.toByteArray();
            // A non-empty second buffer means the data is split across two packets.
            if (stream2_Data.length > 0) {
                // bit 0 marks the first packet as followed by more data, so it carries no speed
                ByteArrayOutputStream stream1 = new ByteArrayOutputStream();
                // The first packet's data follows its two flag bytes directly, so it is at most 18
                // bytes long.
                stream1.write(ByteUtiles.setBit(flags_1, 0));
                stream1.write(flags_1_high);
                stream1.write(stream1_Data);
                result.add(stream1.toByteArray());

                ByteArrayOutputStream stream2 = new ByteArrayOutputStream();
                // flags_2 only ever gets bits 1 to 7, so bit 0 is clear and the second packet
                // carries instantaneousSpeed ahead of its overflow fields.
                stream2.write(flags_2);
                stream2.write(flags_2_high);
                stream2.write(ByteUtiles.int16ToBytesLSOMSO(instantaneousSpeed));
                stream2.write(stream2_Data);
                result.add(stream2.toByteArray());

                // In the split case only the second packet's contents are logged; content_1 is not
                // used here.
                MyLog.info("Stream 2: " +
                        "(" + ByteUtiles.bytetoBinString(flags_2) + " " + ByteUtiles.bytetoBinString(flags_2_high) + ")" +
                        " Data: Speed: " + instantaneousSpeed +
                        content_2
                );

            } else {
                // Single-packet layout is the two flag bytes, the speed, then the data; bit 0
                // stays clear because flags_1 only gets bits 1 to 7 here.
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                stream.write(flags_1);
                stream.write(flags_1_high);
                stream.write(ByteUtiles.int16ToBytesLSOMSO(instantaneousSpeed));
                stream.write(stream1_Data);
                result.add(stream.toByteArray());
                MyLog.info("Stream 1: " +
                        "(" + ByteUtiles.bytetoBinString(flags_1) + ")" +
                        " (" + ByteUtiles.bytetoBinString(flags_1_high) + ")" +
                        " Data: Speed: " + instantaneousSpeed +
                        content_1
                );
            }
        } catch (IOException e) {
            // The list is created before any write, so the caller gets a non-null list that holds
            // no packet if the exception came before the first add.
            MyLog.error(e.getMessage());
        }
        return result;

    }
}
