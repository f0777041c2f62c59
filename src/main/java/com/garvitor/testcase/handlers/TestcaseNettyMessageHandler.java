/*
 * Netty inbound handler that records every message read from the channel and answers test queries
 * about them. channelRead0 appends each message to its own TestcaseSimpleMessageHandler, and every
 * TestcaseMessageHandler method forwards to that same instance. As a result, the I/O thread writes
 * to the shared list while test code reads from it. Exceptions are only logged.
 */
package com.garvitor.testcase.handlers;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestcaseNettyMessageHandler extends SimpleChannelInboundHandler<Object> implements TestcaseMessageHandler {

    private static final Logger log = LoggerFactory.getLogger(TestcaseNettyMessageHandler.class.getName());

    /**
     * Holds the received messages; it is protected, so subclasses can reach it directly.
     */
    protected final TestcaseSimpleMessageHandler messageHandler = new TestcaseSimpleMessageHandler();

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        // Passes user events on to the next handler in the pipeline unchanged.
        super.userEventTriggered(ctx, evt);
    }

    @Override
    public void channelRead0(ChannelHandlerContext ctx, Object message) throws Exception {
        messageHandler.messageReceived(message);
    }

    @Override
    public void exceptionCaught(final ChannelHandlerContext ctx, final Throwable cause) throws Exception {
        // Does not call super, so the exception stops here instead of being fired to later
        // handlers.
        log.warn("Unexpected exception from downstream.", cause);
    }

    @Override
    public int countExcept(Class cmdClass) {
        return messageHandler.countExcept(cmdClass);
    }

    @Override
    public Object lastMessage() {
        return messageHandler.lastMessage();
    }

    @Override
    public <T> T lastMessage(Class<T> cmdClass) {
        return messageHandler.lastMessage(cmdClass);
    }

    @Override
    public Object lastMessage(int i) {
        return messageHandler.lastMessage(i);
    }

    @Override
    public void clear() {
        messageHandler.clear();
    }

    @Override
    public List<Object> getIncomingMessages() {
        return messageHandler.getIncomingMessages();
    }

    @Override
    public Object lastMessageExcept(Class cmdClass) {
        return messageHandler.lastMessageExcept(cmdClass);
    }

    @Override
    public <T> T getMessage(Class<T> cmdClass) {
        return messageHandler.getMessage(cmdClass);
    }

    @Override
    public <T> T waitAndGetCommand(Class<T> cmdClass, long delay) {
        return messageHandler.waitAndGetCommand(cmdClass, delay);
    }
}
