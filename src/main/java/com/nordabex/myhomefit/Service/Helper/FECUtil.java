package com.nordabex.myhomefit.Service.Helper;

/**
 * This class is for wrapping to an ANT+ compatible message.
 */
public class FECUtil {

    /**
     * A null input returns an empty array, not null. Example: 6 data bytes give an 11-byte message
     * with a length byte of 0x07.
     */
    public static byte[] wrapDataMessage(byte[] sourceBytes){
        //sourceBytes: d0 d1 0x20 d4 d5 0x00

        //resultBytes: 0xa4 0x07 0x4E 0x05 d0 d1 0x20 d4 d5 0x00 Checksum
        byte[] resultBytes = new byte[sourceBytes == null ? 0 : sourceBytes.length + 5];
        if(sourceBytes != null){
            resultBytes[0] = (byte)0xA4;
            // The length byte counts the data plus one.
            resultBytes[1] = (byte)(sourceBytes.length + 1);
            resultBytes[2] = (byte)0x4E;
            resultBytes[3] = (byte)0x05;
            System.arraycopy(sourceBytes, 0, resultBytes, 4, sourceBytes.length);
            // The checksum skips the last slot, which is still 0 here, so only the header and data
            // are covered.
            resultBytes[resultBytes.length - 1] = (byte)checksum(resultBytes);
        }
        return resultBytes;
    }

    /**
     * XOR of every byte except the last. The byte is sign-extended to int, which matches how check
     * reads the stored byte.
     */
    public static int checksum(byte[] bytes){
        byte checksum = 0;
        for(int i=0; i < bytes.length - 1; i++){
            checksum ^= bytes[i];
        }
        return (int)checksum;
    }
    
    /**
     * Input length is not checked. source must hold at least source[1] + 3 bytes, or arraycopy
     * throws.
     */
    public static byte[] unwrapDataMessage(byte[] source){
        //source:       0xa4 0x07 0x4E 0x05 d0 d1 0x20 d4 d5 0x00 Checksum
        //resultBytes:        d0 d1 0x20 d4 d5 0x00

        int messageLength = (source[1] & 0xFF) - 1;
        byte[] resultBytes = new byte[messageLength];
        System.arraycopy(source, 4, resultBytes, 0, messageLength);
        return resultBytes;
        
    }

    /**
     * Valid only when the XOR matches and the array size minus the 5 framing bytes equals the
     * declared length minus one. Needs at least 2 bytes.
     */
    public static boolean check(byte[] message){
        int padding = 5;
        int checksum = checksum(message);

        int dataSize = message.length - padding;
        int dataSizeInMessage = (message[1] & 0xFF) - 1;
        return checksum == (int)message[message.length - 1] && dataSize == dataSizeInMessage;
    }
    
}
