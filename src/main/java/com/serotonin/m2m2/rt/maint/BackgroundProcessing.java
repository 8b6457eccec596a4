/*
 * Queues work items on a single-threaded executor whose one daemon thread runs them in the order
 * they were submitted. A runtime exception from one item is logged, and the items after it still
 * run.
 */
package com.serotonin.m2m2.rt.maint;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Runs work items one after another on a thread of its own, in the order they were added, so notifications
 * about a point reach each listener in order and never on the caller's thread.
 */
public class BackgroundProcessing {
    private static final Logger LOG = LogManager.getLogger(BackgroundProcessing.class);

    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Background processing");
        // A daemon thread, so a pending item never keeps the JVM alive at exit.
        t.setDaemon(true);
        return t;
    });

    public void addWorkItem(WorkItem item) {
        executor.execute(() -> {
            try {
                item.execute();
            } catch (RuntimeException e) {
                LOG.error("Work item failed", e);
            }
        });
    }

    /**
     * Runs the items already added, then stops.
     */
    public void terminate() throws InterruptedException {
        executor.shutdown();
        // Waits at most 10 seconds, and items added after shutdown are rejected by the executor.
        executor.awaitTermination(10, TimeUnit.SECONDS);
    }
}
