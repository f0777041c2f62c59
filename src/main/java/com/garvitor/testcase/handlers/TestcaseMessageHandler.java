/*
 * Declares queries over received messages: counting by type, newest, offset and first-match
 * lookups, clearing, and a timed wait for a message of a given type.
 */
package com.garvitor.testcase.handlers;

import java.util.List;

public interface TestcaseMessageHandler {
    int countExcept(Class cmdClass);

    Object lastMessage();

    <T> T lastMessage(Class<T> cmdClass);

    Object lastMessage(int i);

    void clear();

    List<Object> getIncomingMessages();

    Object lastMessageExcept(Class cmdClass);

    <T> T getMessage(Class<T> cmdClass);

    <T> T waitAndGetCommand(Class<T> cmdClass, long delay);
}
