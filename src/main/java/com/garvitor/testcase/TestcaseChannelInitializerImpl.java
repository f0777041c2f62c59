/*
 * Netty initializer that builds each test client socket pipeline in this order: trace logging,
 * command decoding, outbound handling, encoding, then the supplied handler. The encoder, the
 * outbound handler and the supplied handler are created once and added to every channel. The
 * logging handler and the decoder are new for each channel. Netty lets one handler instance join
 * more than one pipeline only if it is sharable.
 */
package com.garvitor.testcase;

import com.garvitor.connections.netty.CommandDecoder;
import com.garvitor.connections.netty.CommandEncoder;
import com.garvitor.connections.netty.OutboundMessageHandler;
import com.garvitor.serialization.AppBinarySerializer;
import com.garvitor.serialization.interfaces.IProtocolSerializer;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;

public class TestcaseChannelInitializerImpl extends ChannelInitializer<SocketChannel> {

    private final IProtocolSerializer serializer;

    private final ChannelHandler handler;
    private final CommandEncoder commandEncoder;
    private final OutboundMessageHandler outboundMessageHandler;

    public TestcaseChannelInitializerImpl(AppBinarySerializer serializer, ChannelHandler handler) {
        this.serializer = serializer;
        this.handler = handler;
        this.commandEncoder = new CommandEncoder(serializer);
        this.outboundMessageHandler = new OutboundMessageHandler(null);
    }

    @Override
    protected void initChannel(SocketChannel ch) throws Exception {
        ChannelPipeline pipeline = ch.pipeline();

        // Order matters: inbound events flow from logging toward handler, and outbound operations
        // issued by handler flow back toward logging.
        pipeline.addLast("logging", new LoggingHandler(LogLevel.TRACE));

        pipeline.addLast("decoder", new CommandDecoder(serializer, null));

        pipeline.addLast("outboundMessageHandler", outboundMessageHandler);
        pipeline.addLast("encoder", commandEncoder);
        pipeline.addLast("handler", handler);
    }

}
