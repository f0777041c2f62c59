/*
 * Keeps received messages in one copy-on-write list that messageReceived appends to and the query
 * methods read by type or position. waitAndGetCommand polls that list until a matching message
 * appears or time runs out, then removes the match.
 */
package com.garvitor.testcase.handlers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestcaseSimpleMessageHandler implements TestcaseMessageHandler {

    private final Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Copy-on-write: loops iterate over a snapshot, so appends from another thread never break
     * them.
     */
    private List<Object> incomingMessages = new CopyOnWriteArrayList<Object>();

    public void messageReceived(Object message) {
        incomingMessages.add(message);
        log.info("IN << " + message);
    }

    public int countExcept(Class cmdClass){
        int c = 0;
        for (Object incomingMessage : incomingMessages) {
            // Counts a message unless its class equals cmdClass or is a supertype of it, so a
            // message of a subclass of cmdClass is still counted.
            if(!incomingMessage.getClass().isAssignableFrom(cmdClass)){
                c++;
            }
        }
        return c;
    }

    public Object lastMessage() {
        return incomingMessages.size() > 0 ? incomingMessages.get(incomingMessages.size() - 1) : null;
    }

    public <T> T lastMessage(Class<T> cmdClass) {
        for (int i = incomingMessages.size() - 1; i >= 0; i--) {
            if (cmdClass.isInstance(incomingMessages.get(i))) {
                return (T) incomingMessages.get(i);
            }
        }
        return null;
    }

    public <T> T getMessage(Class<T> cmdClass){
        for (Object incomingMessage : incomingMessages) {
            if(cmdClass.isInstance(incomingMessage)){
                return (T) incomingMessage;
            }
        }
        return null;
    }

    public Object lastMessage(int i) {
        // Offsets count back from the newest message: i = 0 is the last message and i = 1 the one
        // before it; with three messages, i = 3 gives null.
        return incomingMessages.size() > i ? incomingMessages.get(incomingMessages.size() - i - 1) : null;
    }

    public void clear(){
        incomingMessages.clear();
    }

    public List<Object> getIncomingMessages() {
        // Returns the live list, so changes made by callers alter the stored log.
        return incomingMessages;
    }

    public Object lastMessageExcept(Class cmdClass) {
        for (int i = 0; i < incomingMessages.size(); i++) {
            if(!lastMessage(i).getClass().isAssignableFrom(cmdClass)){
                return lastMessage(i);
            }
        }
        return null;
    }

    /** Метод ожидает получение из сервера комманды указанного класса и извлекает ее из списка входящих сообщений.
     *
     * @param cmdClass класс ожидаемого объекта
     * @param delay продолжительность ожидания
     * @param <T> Обобщение
     * @return полученная команда, или null если она не пришла за отведенное время.
     */
    public <T> T waitAndGetCommand(Class<T> cmdClass, long delay) {
        long start = System.currentTimeMillis();
        // A delay of zero or less skips the loop and returns null without checking.
        while (start + delay > System.currentTimeMillis()) {
            List<Object> incomingMessages = getIncomingMessages();
            for (int i = incomingMessages.size() - 1; i >= 0; i--) {
                Object msg = incomingMessages.get(i);
                if (msg != null && cmdClass.isInstance(msg)) {
                    // Removing the newest match means a repeated call finds the next older one.
                    return (T) incomingMessages.remove(i);
                }
            }
            try {
                // Polls every 10 ms; an interrupt is printed and waiting continues until the
                // deadline.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
