/*
 * Tracks the lifecycle state that Main.start moves forward, collects startup tasks until
 * runStartupTasks runs them, and keeps at most one pending shutdown on Common.timer. The state
 * field is volatile and read without locking, while the task list and the shutdown task are
 * guarded by the object's monitor.
 */
package com.serotonin.m2m2;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.serotonin.m2m2.vo.User;
import com.serotonin.timer.OneTimeTrigger;
import com.serotonin.timer.TimerTask;

/**
 * The program's lifecycle state. Tasks added while it starts run once it has started; a scheduled shutdown
 * ends the process, whose shutdown hook stops the program cleanly.
 */
public class Lifecycle implements IMangoLifecycle {
    private static final Log LOG = LogFactory.getLog(Lifecycle.class);

    /**
     * Values rise in the order Main.start sets them, up to TERMINATING, which Main.stop sets.
     */
    public static final int NOT_STARTED = 0;
    public static final int STARTING = 100;
    public static final int RUNTIME_INITIALIZE = 110;
    public static final int STARTUP_TASKS_RUNNING = 150;
    public static final int RUNNING = 200;
    public static final int TERMINATING = 300;

    private volatile int state = NOT_STARTED;
    private final List<Runnable> startupTasks = new ArrayList<>();
    private TimerTask shutdownTask;

    @Override
    public int getLifecycleState() {
        return state;
    }

    public void setLifecycleState(int state) {
        this.state = state;
    }

    @Override
    public synchronized void addStartupTask(Runnable task) {
        startupTasks.add(task);
    }

    /**
     * Moves past the startup states and runs the tasks gathered until now.
     */
    public void runStartupTasks() {
        state = STARTUP_TASKS_RUNNING;
        List<Runnable> tasks;
        // The list is copied and cleared under the lock and the tasks run outside it, so a task
        // may call addStartupTask without blocking; tasks added while the loop runs are not run by
        // this call. A task that throws is logged and the rest still run.
        synchronized (this) {
            tasks = new ArrayList<>(startupTasks);
            startupTasks.clear();
        }
        for (Runnable task : tasks) {
            try {
                task.run();
            } catch (RuntimeException e) {
                LOG.error("Startup task failed", e);
            }
        }
        state = RUNNING;
    }

    @Override
    public synchronized void scheduleShutdown(long timeout, boolean restart, User user) {
        // Only the latest request counts: e.g. a 15000 ms shutdown followed by a 5000 ms one ends
        // the process 5000 ms after the second call.
        if (shutdownTask != null)
            shutdownTask.cancel();
        LOG.info("Shutdown in " + timeout + " ms" + (user == null ? "" : " requested by " + user.getUsername()));
        shutdownTask = new TimerTask(new OneTimeTrigger(timeout), "Shutdown") {
            @Override
            public void run(long runtime) {
                terminate(restart);
            }
        };
        Common.timer.schedule(shutdownTask);
    }

    /**
     * Ends the process; the shutdown hook that Main installed stops the program.
     */
    protected void terminate(boolean restart) {
        // Exits with code 4 on restart and 0 otherwise; System.exit runs the shutdown hook from
        // Main.main, which calls Main.stop.
        System.exit(restart ? 4 : 0);
    }
}
