/*
 * Netty outbound encoder that gives every outbound message to the serializer, which writes the
 * header and payload into the buffer Netty supplies. It keeps no state besides the serializer, so
 * one instance can sit in many pipelines.
 */
package com.garvitor.connections.netty;

import com.garvitor.serialization.interfaces.IProtocolSerializer;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

/**
 * Writes each outbound command, header and payload.
 */
@ChannelHandler.Sharable
public class CommandEncoder extends MessageToByteEncoder<Object> {

    private final IProtocolSerializer serializer;

    public CommandEncoder(IProtocolSerializer serializer) {
        this.serializer = serializer;
    }

    @Override
    protected void encode(ChannelHandlerContext ctx, Object command, ByteBuf out) throws Exception {
        // The message type is Object, so every message reaches here and the serializer decides
        // which ones it rejects.
        serializer.serializeCommand(command, out);
    }
}
