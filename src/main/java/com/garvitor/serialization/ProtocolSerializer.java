package com.garvitor.serialization;

import com.garvitor.serialization.interfaces.IProtocolSerializer;

import io.netty.buffer.ByteBuf;

import java.io.DataInput;
import java.io.IOException;

/**
 * The command header, big-endian: the protocol byte, the command id (short), the payload length (int).
 */
public abstract class ProtocolSerializer implements IProtocolSerializer {

    public static final byte PROTOCOL_BYTE = 0x47;

    public static final int HEADER_SIZE = 7;

    @Override
    public long deserializeHeader(DataInput in) throws IOException {
        byte protocol = in.readByte();
        if (protocol != PROTOCOL_BYTE) {
            throw new IOException("Wrong protocol byte " + protocol + ", expected " + PROTOCOL_BYTE);
        }
        short commandId = in.readShort();
        return BinaryCommandHeaderUtils.toHeader(commandId, in.readInt());
    }

    /**
     * Writes the header with a zero length and returns the index at which the length stands.
     */
    protected int writeHeader(short commandId, ByteBuf out) {
        out.writeByte(PROTOCOL_BYTE);
        out.writeShort(commandId);
        int lengthIndex = out.writerIndex();
        out.writeInt(0);
        return lengthIndex;
    }

    /**
     * Sets the length of the payload written since the header.
     */
    protected void completeHeader(int lengthIndex, ByteBuf out) {
        out.setInt(lengthIndex, out.writerIndex() - lengthIndex - 4);
    }
}
