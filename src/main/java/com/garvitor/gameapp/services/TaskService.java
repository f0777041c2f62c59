/*
 * Runs background work on fixed worker threads fed by three bounded queues: plain Runnables,
 * Spring transaction callbacks run through the injected TransactionTemplate, and reliable tasks
 * that are retried. Callers only enqueue, and enqueueing never blocks: a full queue is logged.
 * Each worker polls its own queue in a loop until its thread is interrupted. Failed reliable tasks
 * go into a DelayQueue, and a single mover thread returns them to the reliable queue once their
 * delay expires. Workers only exist after init has run, so tasks queued earlier wait in their
 * queues.
 */
package com.garvitor.gameapp.services;

import com.garvitor.gameapp.task.SimpleReliableTask;
import com.garvitor.server.Server;

import java.sql.Time;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

public class TaskService {
    private static final Logger logger = LoggerFactory.getLogger(TaskService.class);
    @Resource private TransactionTemplate transactionTemplate;
    /**
     * Each task queue holds at most 2000 entries. offer returns false instead of waiting when the
     * queue is full.
     */
    private final BlockingQueue<Runnable> simpleTaskQueue = new ArrayBlockingQueue<Runnable>(2000);
    private final BlockingQueue<TransactionCallback> transactionTaskQueue = new ArrayBlockingQueue<TransactionCallback>(2000);
    private final BlockingQueue<SimpleReliableTask> reliableTaskQueue = new ArrayBlockingQueue<SimpleReliableTask>(2000);
    /**
     * This queue is unbounded, and a DelayQueue hands out an element only after its getDelay has
     * reached zero, which is how retries get postponed.
     */
    private final DelayQueue<SimpleReliableTask> delayQueue = new DelayQueue<SimpleReliableTask>();
    private int transactionTaskPoolSize = 2;
    private int simpleTaskPoolSize = 1;
    private int reliableTaskPoolSize = 5;
    /**
     * Static, so reliable-task sequence numbers rise across all TaskService instances, starting at
     * 1.
     */
    protected static final AtomicLong sequencer = new AtomicLong(0L);

    /**
     * Each executor has core and max size equal to its pool size, and each slot receives one
     * never-ending worker loop, so every thread is permanently tied to one queue. Pool-size
     * setters must be called before this method to have any effect.
     */
    public void init() {
        ThreadPoolExecutor transactionTaskExecutor = new ThreadPoolExecutor(transactionTaskPoolSize, transactionTaskPoolSize, Long.MAX_VALUE, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<Runnable>(10));
        for(int i = 1; i <= transactionTaskPoolSize; i++)
            transactionTaskExecutor.execute(new TransactionTaskExecutor(i));

        ThreadPoolExecutor simpleTaskExecutor = new ThreadPoolExecutor(simpleTaskPoolSize, simpleTaskPoolSize, Long.MAX_VALUE, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<Runnable>(10));
        for(int i = 1; i <= simpleTaskPoolSize; i++)
            simpleTaskExecutor.execute(new SimpleTaskExecutor(i));

        ThreadPoolExecutor reliableTaskExecutor = new ThreadPoolExecutor(reliableTaskPoolSize, reliableTaskPoolSize, Long.MAX_VALUE, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<Runnable>(10));
        for(int i = 1; i <= reliableTaskPoolSize; i++)
            reliableTaskExecutor.execute(new ReliableTaskExecutor(i));

		ThreadPoolExecutor timeoutTaskMover = new ThreadPoolExecutor(1, 1, Long.MAX_VALUE, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<Runnable>(10));
		timeoutTaskMover.execute(new Mover());
    }

    /**
     * Unlike the other add methods, this one reports a full queue by returning false, so callers
     * can react.
     */
    public boolean addTransactionTask(TransactionCallback runnable) {
        if(!transactionTaskQueue.offer(runnable)) {
            Server.sysLog.error("transaction task queue is full...");

            return false;
        }
        return true;
    }

    /**
     * Wraps the callable with a new sequence number and the retry settings. A full queue is only
     * logged, so that task is never run and onFailure is not called.
     */
    public void addReliableTask(Callable<Boolean> callable, int tryCount, int tryDelay, TimeUnit unit, Runnable onFailure) {
        if(!reliableTaskQueue.offer(new SimpleReliableTask(callable, sequencer.incrementAndGet(), tryCount, tryDelay, unit, onFailure)))
            Server.sysLog.error("reliable task queue is full...");
    }

    private class ReliableTaskExecutor implements Runnable {

        private int number;

        private ReliableTaskExecutor(int number) {
            this.number = number;
        }

        public void run() {
            Thread.currentThread().setName(ReliableTaskExecutor.class.getSimpleName() + " #" + number);
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    // The 5-second timeout lets the loop recheck the interrupt flag even when no
                    // work arrives. The same pattern is used in the other workers.
                    SimpleReliableTask task = reliableTaskQueue.poll(5000, TimeUnit.MILLISECONDS);
                    if (task != null) {
                        Boolean callTaskResult = null;
                        try {
                            callTaskResult = task.getCallable().call();
                        } catch (Exception e) {
                            logger.error(e.toString(), e);
                        }
                        // False, null and an exception all count as a failed attempt.
                        if (!Boolean.TRUE.equals(callTaskResult)) {
                            // A non-null updateTask result is the next retry attempt, parked in
                            // delayQueue. A null result ends retrying: the onFailure callback runs
                            // and the task is logged.
                            SimpleReliableTask updatedTask = task.updateTask();
                            if (updatedTask != null) {
                                if (!delayQueue.add(updatedTask)) {
                                    Server.sysLog.error("error add task to delayQueue");
                                    continue;
                                }
                                if(logger.isDebugEnabled()) {
                                    logger.debug("add task {} to be re executed in {}", updatedTask, new Time(updatedTask.getTime()));
                                }
                            } else {
                                task.onFailure();
                                Server.sysLog.error("number of retries is exhausted for {}",  task);
                            }
                        }
                    }
                } catch (Throwable e) {
                    logger.error(e.toString(), e);
                }
            }
        }
    }

    /**
     * The single thread that moves retry tasks from delayQueue back to reliableTaskQueue once
     * their delay has passed.
     */
    private class Mover implements Runnable {

        public void run() {
            Thread.currentThread().setName("ReliableTaskMover");
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    // The short 100 ms timeout keeps an expired retry from waiting much longer
                    // than its delay.
                    SimpleReliableTask task = delayQueue.poll(100, TimeUnit.MILLISECONDS);
                    if (task != null) {
                        // If the reliable queue is full here, the retry is logged and not queued
                        // again, and its onFailure is not called.
                        if (!reliableTaskQueue.offer(task))
                            Server.sysLog.error("reliable task queue is full...");
                    }
                } catch (Throwable e) {
                    logger.error(e.toString(), e);
                }
            }
        }
    }

    /**
     * Silent for the caller: a full queue drops the runnable after logging.
     */
    public void addSimpleTask(Runnable runnable) {
        if(!simpleTaskQueue.offer(runnable))
            Server.sysLog.error("simple task queue is full..");
    }

    private class SimpleTaskExecutor implements Runnable {
        private int number;

        private SimpleTaskExecutor(int number) {
            this.number = number;
        }

        public void run() {
            Thread.currentThread().setName(SimpleTaskExecutor.class.getName() + " #" + number);
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    // With one thread by default, simple tasks run one after another in queue
                    // order.
                    Runnable task = simpleTaskQueue.poll(5000, TimeUnit.MILLISECONDS);
                    if(task != null)
                        task.run();
                }
                catch (Throwable e) {
                    logger.error(e.toString(), e);
                }
            }
        }
    }

    private class TransactionTaskExecutor implements Runnable {
        private int number;

        private TransactionTaskExecutor(int number) {
            this.number = number;
        }

        public void run() {
            Thread.currentThread().setName(TransactionTaskExecutor.class.getName() + " #" + number);
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    TransactionCallback task = transactionTaskQueue.poll(5000, TimeUnit.MILLISECONDS);
                    // The template opens a transaction around the callback and commits or rolls
                    // back according to the callback's outcome.
                    if (task != null)
                        transactionTemplate.execute(task);
                }
                catch (Throwable e) {
                    // Catching Throwable keeps one failing task from ending this worker thread.
                    logger.error(e.toString(), e);
                }
            }
        }
    }

    /**
     * The setters below only matter before init, which reads the sizes once.
     */
    public void setTransactionTaskPoolSize(int transactionTaskPoolSize) {
        this.transactionTaskPoolSize = transactionTaskPoolSize;
    }

    public void setSimpleTaskPoolSize(int simpleTaskPoolSize) {
        this.simpleTaskPoolSize = simpleTaskPoolSize;
    }

    public void setReliableTaskPoolSize(int reliableTaskPoolSize) {
        this.reliableTaskPoolSize = reliableTaskPoolSize;
    }
}
