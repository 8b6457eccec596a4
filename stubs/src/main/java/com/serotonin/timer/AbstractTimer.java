/*
 * Stand-in for the maker's com.serotonin.timer.AbstractTimer: schedules TimerTasks by their triggers on a
 * scheduler thread and runs them on a thread pool, so a slow run does not hold back the others.
 */
package com.serotonin.timer;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public abstract class AbstractTimer {
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "Timer scheduler");
        t.setDaemon(true);
        return t;
    });
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Timer worker");
        t.setDaemon(true);
        return t;
    });

    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    public void schedule(TimerTask task) {
        plan(task, task.trigger.firstExecutionTime(currentTimeMillis()));
    }

    private void plan(TimerTask task, long time) {
        if (time < 0 || task.isCancelled() || scheduler.isShutdown())
            return;
        task.pending = scheduler.schedule(() -> fire(task, time), Math.max(0, time - currentTimeMillis()),
                TimeUnit.MILLISECONDS);
    }

    private void fire(TimerTask task, long time) {
        if (task.isCancelled())
            return;
        boolean afterRun = task.trigger.afterRun();
        if (!afterRun)
            plan(task, task.trigger.nextExecutionTime(time));
        execute(() -> {
            if (task.isCancelled())
                return;
            try {
                task.run(time);
            } finally {
                if (afterRun)
                    plan(task, task.trigger.nextExecutionTime(currentTimeMillis()));
            }
        });
    }

    public void execute(Runnable command) {
        executor.execute(command);
    }

    /**
     * Stops planning and running tasks. Runs already going are left to finish.
     */
    public void cancel() {
        scheduler.shutdownNow();
        executor.shutdown();
    }

    public boolean isCancelled() {
        return scheduler.isShutdown();
    }
}
