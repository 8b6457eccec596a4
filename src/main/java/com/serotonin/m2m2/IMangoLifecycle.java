/*
 * Provider interface for the lifecycle state, deferred startup tasks and delayed shutdown;
 * Lifecycle implements it, and Main.start registers it before any other provider.
 */
package com.serotonin.m2m2;

import com.serotonin.m2m2.vo.User;
import com.serotonin.provider.Provider;

/**
 * The program's start and stop.
 */
public interface IMangoLifecycle extends Provider {
    int getLifecycleState();

    void addStartupTask(Runnable task);

    /**
     * Stops the program after the given delay in milliseconds.
     */
    void scheduleShutdown(long timeout, boolean restart, User user);
}
