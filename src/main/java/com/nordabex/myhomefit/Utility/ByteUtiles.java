/*
 * Helpers for device protocol bytes: joining arrays, turning byte sequences into unsigned integers
 * in either byte order, and writing 16-bit values least significant byte first. It also prints
 * bytes as decimal, hex, base-100, Latin-1 or binary text, computes a one-byte sum checksum, tests
 * and changes single bits, and packs float arrays to and from bytes. Each method is static and
 * stateless.
 */
package com.nordabex.myhomefit.Utility;

import java.nio.ByteBuffer;

/**
 * Byte- und Bit-Hilfen für die Geräteprotokolle (Hex/Dez/Bin-Texte, Little-Endian Werte,
 * Prüfsumme, Bits setzen und prüfen).
 */
public final class ByteUtiles {

    private ByteUtiles() {
    }

    /** A null array counts as empty: the callers start from a null buffer and append to it. */
    public static byte[] addAll(byte[] first, byte[] second) {
        // A null input counts as empty, so a caller can start from a null buffer. The result is
        // always a new array, even when one side is empty.
        if (first == null) first = new byte[0];
        if (second == null) second = new byte[0];
        byte[] erg = new byte[first.length + second.length];
        System.arraycopy(first, 0, erg, 0, first.length);
        System.arraycopy(second, 0, erg, first.length, second.length);
        return erg;
    }

    /** Big-Endian, vorzeichenlos: {0x01,0x02} = 258 */
    public static int byteArrayToInt(byte[] data) {
        int erg = 0;
        for (byte b : data)
            erg = (erg << 8) | (b & 0xFF);
        return erg;
    }

    /** Little-Endian (LSO zuerst, MSO zuletzt), vorzeichenlos: {0x02,0x01} = 258 */
    public static int byteArrayToIntLSOMSO(byte[] data) {
        int erg = 0;
        // Walks from the last byte back to the first, so the first byte ends up lowest: {0x02,
        // 0x01} gives 0x0102, which is 258.
        for (int i = data.length - 1; i >= 0; i--)
            erg = (erg << 8) | (data[i] & 0xFF);
        return erg;
    }

    /** Zwei Byte Little-Endian: 258 = {0x02,0x01} */
    public static byte[] int16ToBytesLSOMSO(int value) {
        // Only the low 16 bits are kept: 65538 gives {0x02, 0x00}.
        return new byte[]{(byte) (value & 0xFF), (byte) ((value >> 8) & 0xFF)};
    }

    public static String byteArraytoDecString(byte[] data) {
        if (data == null)
            return "null";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            if (i > 0)
                sb.append(' ');
            // Masking prints bytes unsigned, e.g. (byte) 0xFF prints as 255, not -1.
            sb.append(data[i] & 0xFF);
        }
        return sb.toString();
    }

    public static String byteArraytoHexString(byte[] data) {
        if (data == null)
            return "null";
        StringBuilder sb = new StringBuilder();
        for (byte b : data)
            sb.append(String.format("%02X", b & 0xFF));
        return sb.toString();
    }

    public static String byteArraytoHexString_with_Space(byte[] data) {
        if (data == null)
            return "null";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            if (i > 0)
                sb.append(' ');
            sb.append(String.format("%02X", data[i] & 0xFF));
        }
        return sb.toString();
    }

    /** Jedes Byte ist eine Stelle zur Basis 100: {1,23} = "0123" (123) */
    public static String byteArraytoIntegerString(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data)
            sb.append(String.format("%02d", b & 0xFF));
        return sb.toString();
    }

    /** Die Bytes als Text (ISO-8859-1) */
    public static String byteArraytoString(byte[] data) {
        if (data == null)
            return "null";
        // ISO-8859-1 maps each byte to exactly one character, so no byte is lost or replaced.
        return new String(data, java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    public static String bytetoString(byte b) {
        return String.format("%02X", b & 0xFF);
    }

    public static String bytetoBinString(byte b) {
        // Pads with zeros to eight digits: 5 gives "00000101".
        return String.format("%8s", Integer.toBinaryString(b & 0xFF)).replace(' ', '0');
    }

    /** Summe aller Bytes außer dem letzten (Prüfsummen-Platz), unteres Byte */
    public static byte byteChecksum(byte[] data) {
        int sum = 0;
        // The last byte is left out of the sum. An empty or one-byte array yields 0.
        for (int i = 0; i < data.length - 1; i++)
            sum += data[i];
        // Summing signed bytes still gives the right low byte. For {0x10, 0x20, 0xF0, x}, 16 + 32
        // - 16 = 32 = 0x20, the same as 0x120 & 0xFF.
        return (byte) (sum & 0xFF);
    }

    public static int byteToint(byte b) {
        // Reads a byte as unsigned: (byte) 0xFF gives 255.
        return b & 0xFF;
    }

    public static byte intToByte(int value) {
        // Keeps only the low 8 bits: 300 gives 44.
        return (byte) value;
    }

    public static byte intToByte(byte value) {
        return value;
    }

    public static boolean isSet(byte b, int bit) {
        // bit is 0 to 7. Sign extension on negative bytes only adds copies of bit 7, so bit 7
        // still tests correctly.
        return ((b >> bit) & 1) == 1;
    }

    public static byte setBit(byte b, int bit) {
        return (byte) (b | (1 << bit));
    }

    public static byte updateBit(byte b, int bit, boolean set) {
        // Clearing masks with the inverse of the bit, so the other seven bits stay unchanged.
        return set ? setBit(b, bit) : (byte) (b & ~(1 << bit));
    }

    /** float[] als Blob (je 4 Byte) und zurück */
    public static byte[] toByteArray(float[] data) {
        // ByteBuffer writes big-endian by default, 4 bytes per float. byteArraytoFloatArray reads
        // them back in the same order.
        ByteBuffer buffer = ByteBuffer.allocate(data.length * 4);
        for (float f : data)
            buffer.putFloat(f);
        return buffer.array();
    }

    public static float[] byteArraytoFloatArray(byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data);
        // Integer division drops leftover bytes: 10 bytes give 2 floats, and the last 2 bytes are
        // ignored.
        float[] erg = new float[data.length / 4];
        for (int i = 0; i < erg.length; i++)
            erg[i] = buffer.getFloat();
        return erg;
    }
}
