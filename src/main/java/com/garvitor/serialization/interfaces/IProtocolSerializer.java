package com.garvitor.serialization.interfaces;

import io.netty.buffer.ByteBuf;

import java.io.DataInput;
import java.io.IOException;

/**
 * Reads and writes commands of the binary protocol: a 7-byte header, then the payload.
 */
public interface IProtocolSerializer {

    /**
     * Reads one command header and returns it packed in a long, see
     * {@link com.garvitor.serialization.BinaryCommandHeaderUtils}.
     */
    long deserializeHeader(DataInput in) throws IOException;

    Object deserializeCommand(ByteBuf payload, short commandId, int commandLength) throws IOException;

    /**
     * Writes the command's header and payload.
     */
    void serializeCommand(Object command, ByteBuf out) throws IOException;
}
