/*
 * Test-side client contract: send commands, wait up to a delay for a received command of a given
 * class, and carry a session id.
 */
package com.garvitor.testcase;

import com.garvitor.testcase.handlers.TestcaseMessageHandler;

public interface ClientConnection {

    void send(Object message);

    <T> T receive(Class<T> cmdClass, long delay);

    <T> T receiveNullable(Class<T> cmdClass, long delay);

    void disconnect();

    TestcaseMessageHandler getMessageHandler();

    String getSessionId();

    void setSessionId(String sessionId);
}
