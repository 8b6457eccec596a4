/*
 * Holds the id and expiry time of a resource that clients poll, and drives its removal.
 * scheduleExpiration records the time and, when Common.timer exists, schedules a one-shot
 * TimerTask that calls the container's conditional remove with this instance. The container calls
 * removed() whenever the resource leaves it, which cancels that task, so an explicit remove or a
 * replacement leaves no timer behind. isExpired reads the volatile field without locking, so the
 * container can refuse a resource whose task has not run yet, or was never scheduled because there
 * was no timer.
 */
package com.tallaren.mango.rest.v2.util;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.serotonin.m2m2.Common;
import com.serotonin.timer.OneTimeTrigger;
import com.serotonin.timer.TimerTask;

import java.util.Date;

/**
 * Something a REST v2 call started that clients poll by id. It knows its container and, once its
 * expiry is scheduled, removes itself from it at that time (on Common.timer; the container also
 * refuses it once the time has passed). Subclasses add their state as JSON getters.
 */
public abstract class MangoRestTemporaryResource<T extends MangoRestTemporaryResource<T>> {
    /**
     * How long a resource stays after scheduleExpiration() without a time
     */
    public static final long DEFAULT_EXPIRATION_MS = 10 * 60 * 1000;

    protected final String resourceId;
    @JsonIgnore
    protected final MangoRestTemporaryResourceContainer<T> container;
    /**
     * Volatile so isExpired and the JSON getter see a new time without the lock scheduleExpiration
     * holds; null means the resource has no expiry.
     */
    protected volatile Date expiration;
    private TimerTask expirationTask;

    /**
     * A resource that stays until scheduleExpiration() is called
     */
    public MangoRestTemporaryResource(String resourceId, MangoRestTemporaryResourceContainer<T> container) {
        this.resourceId = resourceId;
        this.container = container;
    }

    /**
     * A resource that expires at the given time
     */
    public MangoRestTemporaryResource(String resourceId, MangoRestTemporaryResourceContainer<T> container, Date expires) {
        this(resourceId, container);
        // scheduleExpiration uses only resourceId and container, both assigned by the line above,
        // so it can run from the constructor.
        scheduleExpiration(expires);
    }

    @JsonGetter("id")
    public String getResourceId() {
        return resourceId;
    }

    @JsonGetter("expires")
    public Date getExpiration() {
        return expiration;
    }

    @JsonIgnore
    public boolean isExpired() {
        Date e = expiration;
        // Reads the field once so the null check and the comparison use the same Date; the
        // boundary counts as expired, e.g. an expiry at 1000 ms is expired when currentTimeMillis
        // returns 1000.
        return e != null && System.currentTimeMillis() >= e.getTime();
    }

    /**
     * Expire DEFAULT_EXPIRATION_MS from now
     */
    protected void scheduleExpiration() {
        scheduleExpiration(new Date(System.currentTimeMillis() + DEFAULT_EXPIRATION_MS));
    }

    /**
     * Expire at the given time, replacing any earlier schedule
     */
    @SuppressWarnings("unchecked")
    protected synchronized void scheduleExpiration(Date expires) {
        // Cancels the old task first, so rescheduling never leaves two tasks that each try to
        // remove the resource.
        if (expirationTask != null)
            expirationTask.cancel();
        expiration = expires;
        // Without a timer the time is still recorded, so the container's isExpired check on get is
        // then the only thing that enforces it.
        if (Common.timer == null)
            return;
        // A time already past gives a delay of 0 and the task runs at once, e.g. an expiry 500 ms
        // ago gives max(0, -500) = 0.
        expirationTask = new TimerTask(new OneTimeTrigger(Math.max(0, expires.getTime() - System.currentTimeMillis())),
                "Expire " + resourceId) {
            @Override
            public void run(long runtime) {
                // The two-argument remove acts only while this instance is still held under the
                // id, so an old task cannot drop a newer resource put under the same id.
                container.remove(resourceId, (T) MangoRestTemporaryResource.this);
            }
        };
        Common.timer.schedule(expirationTask);
    }

    /**
     * Called by the container when the resource leaves it; stops a pending expiry
     */
    synchronized void removed() {
        if (expirationTask != null)
            expirationTask.cancel();
    }
}
