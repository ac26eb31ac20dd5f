package com.nordabex.myhomefit.Activity.DeviceList;

import android.bluetooth.BluetoothDevice;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * One scan result kept with its raw advertisement record, from which service UUIDs can be parsed.
 */
public class ScanResultBelowAPI21 {
    public final BluetoothDevice device;
    public final int rssi;
    public final byte[] bytes;

    public ScanResultBelowAPI21(BluetoothDevice device, int rssi, byte[] bytes) {
        this.device = device;
        this.rssi = rssi;
        this.bytes = bytes;
    }

    public List<UUID> parseUUIDs(){
        List<UUID> uuids = new ArrayList<>();
        int offset = 0;
        int fieldLength;
        byte typeId;

        // Each field is a length byte, a type byte, then length-1 data bytes. A zero length or a
        // field running past the array ends parsing.
        while (offset < (bytes.length - 2)) {
            fieldLength = bytes[offset++] & 0xFF;
            if (fieldLength == 0 || offset + fieldLength > bytes.length) break;

            typeId = bytes[offset++];

            // 0x02 -> All UUID 16 bit available
            // 0x03 -> All UUID 16 bit complete
            // 0x06 -> All UUID 128 bit available
            // 0x07 -> All UUID 128 bit complete

            if (typeId == 0x2 || typeId == 0x3){
                // fieldLength still counts the type byte, so a value of 3 holds exactly one 16-bit
                // UUID.
                while (fieldLength > 2) {
                    // The pair is little-endian: bytes 0x34,0x12 give 0x1234, which becomes
                    // 00001234-0000-1000-8000-00805f9b34fb.
                    int uuid16 = (bytes[offset++] & 0xFF) + ((bytes[offset++] & 0xFF) << 8);
                    fieldLength -= 2;
                    uuids.add(UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", uuid16)));
                }
            } else if (typeId == 0x6 || typeId == 0x7) {
                while (fieldLength >= 16) {
                    try {
                        // The 128-bit UUID is stored little-endian, so the first long read is the
                        // low half. offset++ here plus the 15 below advance 16 bytes.
                        ByteBuffer buffer = ByteBuffer.wrap(bytes, offset++, 16).order(ByteOrder.LITTLE_ENDIAN);
                        long leastSignificantBit = buffer.getLong();
                        long mostSignificantBit = buffer.getLong();
                        uuids.add(new UUID(mostSignificantBit,
                                leastSignificantBit));
                    } catch (IndexOutOfBoundsException ignored){}

                    // Move the offset to read the next uuid.
                    offset += 15;
                    fieldLength -= 16;
                }
            } else {
                // Other field types are skipped. The type byte was already consumed, hence the
                // minus 1.
                offset += fieldLength - 1;
            }
        }

        return uuids;
    }
}
