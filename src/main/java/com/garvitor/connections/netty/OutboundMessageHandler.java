/*
 * Outbound handler that shows every written message to an optional listener and then forwards it
 * with the same promise to the next outbound handler.
 */
package com.garvitor.connections.netty;

import com.garvitor.gameapp.common.Callback;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;

/**
 * Passes every outbound message on unchanged and tells the listener of it.
 */
@ChannelHandler.Sharable
public class OutboundMessageHandler extends ChannelOutboundHandlerAdapter {

    /**
     * May be null.
     */
    private final Callback<Object> listener;

    public OutboundMessageHandler(Callback<Object> listener) {
        this.listener = listener;
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
        if (listener != null) {
            listener.call(msg);
        }
        // Reusing the caller's promise lets the caller's write future complete. Without this call
        // the message would never be written.
        ctx.write(msg, promise);
    }
}
