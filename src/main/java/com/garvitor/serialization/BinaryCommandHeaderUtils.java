package com.garvitor.serialization;

/**
 * A command header packed in a long: the command id above the low 32 bits, the payload length in them.
 */
public class BinaryCommandHeaderUtils {

    public static long toHeader(short commandId, int commandLength) {
        return ((long) commandId << 32) | (commandLength & 0xFFFFFFFFL);
    }

    public static short getCommandIdFrom(long header) {
        return (short) (header >> 32);
    }

    public static int getCommandLengthFrom(long header) {
        return (int) header;
    }
}
