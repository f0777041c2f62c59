/*
 * Renders each byte as two lower-case hex digits, -1 as ff, so 16 bytes give 32 characters.
 */
package com.garvitor.serialization;

public class BinarySerializeUtils {

    public static String arrayToHexString(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
