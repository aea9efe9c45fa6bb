/*
 * Helpers for the dongle check and logging: a hex-string test, byte reversal into a new array, hex
 * and UTF-8 rendering of bytes, and parsing of hex into bytes with the lowest byte first.
 */
package com.android.NanoAppSet;

import java.io.UnsupportedEncodingException;

public class HexUtils {
    private static String hexPattern = "^[A-Fa-f0-9]+$";
    //Whether the string is a hexadecimal number
    public static boolean isHex(String str)
    {
        // The pattern needs at least one digit, so an empty string is not hex.
        return str.matches(hexPattern);
    }

    // Reverse byte order
    public static byte[] reverseBytes(byte[] data) {
        byte[] reversedData = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            reversedData[i] = data[data.length - 1 - i];
        }
        return reversedData;
    }

    // Convert bytes to hexadecimal strings
    public static String toHexString(byte[] res ,int lengthData)
    {
        String result = "";

        int length = lengthData > res.length ? res.length : lengthData;
        for(int n=0;n<length;n++) {
            // Each byte prints as two lowercase hex digits and a comma, the last one included. A
            // negative byte prints unsigned, so -1 gives "ff".
            result += String.format("%02x,", res[n]);
        }
        return result;
    }

    // Decode bytes as UTF-8
    public static String toUtf8(byte[] res)
    {
        try {
            String data = new String(res, "UTF-8");
            return data;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return "123";
    }

    // Hexadecimal strings are converted to bytes, lowest byte first
    public static byte[] hexToBytes(String data, int lengthToUse){
        if(data.length()%2 != 0){
            data = "0" + data;
        }
        // Trace of "ABC" with lengthToUse 4: it is padded to "0ABC" and size is max(4, 2) = 4. The
        // loop takes "BC" then "0A", giving [BC, 0A, 00, 00]; bytes past the digits stay zero.
        int size = lengthToUse > (data.length()/2) ? lengthToUse : data.length()/2;
        byte[] bytes = new byte[size];
        int count = 0;
        for(int i=0; i<data.length(); i+=2){
            bytes[count] = (byte) Integer.parseInt(data.substring(data.length() - 2 - i, data.length() - i), 16);
            count++;
        }
        return bytes;
    }
}
