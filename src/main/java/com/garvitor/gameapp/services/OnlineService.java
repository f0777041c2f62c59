/*
 * Spring service holding a shared count of online connections and a flag for rejecting new ones.
 * The counter changes atomically, and the volatile flag makes writes visible to every thread.
 */
package com.garvitor.gameapp.services;

import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.stereotype.Service;

@Service
public class OnlineService {
    //если true - отбрасывать все новые попытки подключения (коннекты)
    private volatile boolean discard = false;
    /**
     * Nothing stops the count from going negative if decrements outnumber increments.
     */
    private AtomicInteger online = new AtomicInteger(0);

    public void increment() {
        online.incrementAndGet();
    }

    public void decrement() {
        online.decrementAndGet();
    }

    public int get() {
        return online.get();
    }

    public boolean isDiscard() {
        return discard;
    }

    public void setDiscard(boolean discard) {
        this.discard = discard;
    }
}
