/*
 * Wraps a Boolean-returning callable with a retry budget and a due time so it can sit in a queue
 * ordered by delay. updateTask spends one attempt and either reschedules the task nextTryDelay
 * milliseconds from now or returns null once the budget is used up. The time field is shared
 * state: getDelay, compareTo and getTime all read it, and only updateTask moves it forward.
 */
package com.garvitor.gameapp.task;

import java.util.concurrent.Callable;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

public class SimpleReliableTask implements Delayed {

    private Callable<Boolean> callable;

    private int attemptsToRemain;

    private long nextTryDelay;

    private long id;

    private long time;

    private Runnable onFailure;

    public SimpleReliableTask(Callable<Boolean> callable, long id, int tryCount, long tryDelay, TimeUnit unit, Runnable onFailure) {
        this.callable = callable;
        this.id = id;
        this.attemptsToRemain = tryCount;
        this.onFailure = onFailure;
        this.nextTryDelay = unit.toMillis(tryDelay);
        // A due time of 0 makes getDelay negative, so a new task is ready at once, before its
        // first updateTask call.
        time = 0;

    }

    /**
     * With tryCount 3, the first call leaves 2 and reschedules, the second leaves 1, and the third
     * reaches 0 and returns null. A tryCount of 1 or less yields null on the first call.
     */
    public SimpleReliableTask updateTask() {
        attemptsToRemain--;
        if (attemptsToRemain <= 0) {
            return null;
        }
        time = System.currentTimeMillis() + nextTryDelay;
        return this;
    }

    @Override
    public long getDelay(TimeUnit unit) {
        return unit.convert(time - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
    }

    public void onFailure() {
        if (onFailure != null) onFailure.run();
    }

    /**
     * The cast requires the other element to be a SimpleReliableTask. Ordering is by absolute due
     * time, earliest first, which matches getDelay's order.
     */
    @Override
    public int compareTo(Delayed o) {
        final long d1 = getTime();
        final long d2 = ((SimpleReliableTask) o).getTime();

        return (d1 > d2) ? 1 : (d1 < d2) ? -1 : 0;
    }

    public Callable<Boolean> getCallable() {
        return callable;
    }

    public int getAttemptsToRemain() {
        return attemptsToRemain;
    }

    public long getId() {
        return id;
    }

    public long getTime() {
        return time;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("SimpleReliableTask");
        sb.append("{id=").append(id);
        sb.append(", '").append(callable).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
