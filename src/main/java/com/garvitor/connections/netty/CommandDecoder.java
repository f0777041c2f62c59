/*
 * Netty inbound decoder that cuts the byte stream into commands. It reads the fixed-size header to
 * learn the payload length and waits until that many bytes have arrived. The serializer then
 * builds the command from exactly that slice, which goes to the optional listener and then
 * downstream.
 */
package com.garvitor.connections.netty;

import com.garvitor.gameapp.common.Callback;
import com.garvitor.serialization.BinaryCommandHeaderUtils;
import com.garvitor.serialization.ProtocolSerializer;
import com.garvitor.serialization.interfaces.IProtocolSerializer;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.util.List;

/**
 * Waits for a whole command, header and payload, and passes the decoded command on.
 */
public class CommandDecoder extends ByteToMessageDecoder {

    private final IProtocolSerializer serializer;

    /**
     * Told of each decoded command; may be null.
     */
    private final Callback<Object> listener;

    public CommandDecoder(IProtocolSerializer serializer, Callback<Object> listener) {
        this.serializer = serializer;
        this.listener = listener;
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
        // Decodes as many complete commands as are buffered. Fewer than HEADER_SIZE bytes are left
        // for the next call.
        while (in.readableBytes() >= ProtocolSerializer.HEADER_SIZE) {
            // The mark lets a header be unread when its payload is still incomplete.
            in.markReaderIndex();
            long header = serializer.deserializeHeader(new ByteBufInputStream(in));
            int commandLength = BinaryCommandHeaderUtils.getCommandLengthFrom(header);
            // For example, a header announcing 12 payload bytes with only 10 readable rewinds to
            // the header start and waits. With 20 readable it takes 12 and loops on the remaining
            // 8, enough for another header.
            if (in.readableBytes() < commandLength) {
                in.resetReaderIndex();
                return;
            }
            // readSlice advances past the whole payload even if the serializer reads less, which
            // keeps the next header aligned.
            Object command = serializer.deserializeCommand(in.readSlice(commandLength),
                    BinaryCommandHeaderUtils.getCommandIdFrom(header), commandLength);
            if (listener != null) {
                listener.call(command);
            }
            out.add(command);
        }
    }
}
