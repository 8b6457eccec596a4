/*
 * Maps ids to temporary resources in a ConcurrentHashMap and keeps each resource's expiry timer in
 * step with membership. Every path that takes a resource out (put replacing it, remove, and the
 * conditional remove used by get and by the resource's own expiry task) calls removed() to cancel
 * its pending task. get also checks expiry on read, so an id is refused once its time passes even
 * if the timer has not fired yet.
 */
package com.tallaren.mango.rest.v2.util;

import com.tallaren.mango.rest.v2.exception.NotFoundRestException;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds REST v2 temporary resources by id. An unknown or expired id is answered with
 * NotFoundRestException (404).
 */
public class MangoRestTemporaryResourceContainer<T extends MangoRestTemporaryResource<T>> {
    private final String idPrefix;
    private final Map<String, T> resources = new ConcurrentHashMap<>();

    public MangoRestTemporaryResourceContainer(String idPrefix) {
        this.idPrefix = idPrefix;
    }

    public String generateResourceId() {
        // The id is the prefix followed directly by a random UUID, e.g. prefix "p-" gives "p-"
        // plus the 36 UUID characters.
        return idPrefix + UUID.randomUUID();
    }

    public void put(String id, T resource) {
        T old = resources.put(id, resource);
        // Putting the same instance again under its id skips removed(), so its scheduled expiry
        // survives.
        if (old != null && old != resource)
            old.removed();
    }

    /**
     * @throws NotFoundRestException if there is no resource with this id or it has expired
     */
    public T get(String id) throws NotFoundRestException {
        T resource = resources.get(id);
        if (resource != null && resource.isExpired()) {
            // Uses the conditional remove, so a fresh resource put under this id in the meantime
            // stays in place; this caller still gets a 404 for the expired one.
            remove(id, resource);
            resource = null;
        }
        if (resource == null)
            throw new NotFoundRestException();
        return resource;
    }

    /**
     * @return the resource removed, or null if there was none
     */
    public T remove(String id) {
        T resource = resources.remove(id);
        if (resource != null)
            resource.removed();
        return resource;
    }

    /**
     * Removes the resource only if it is still the one held under this id
     */
    boolean remove(String id, T resource) {
        // Atomic: the entry goes only while the id still maps to this resource, and removed() runs
        // only when it actually went.
        boolean removed = resources.remove(id, resource);
        if (removed)
            resource.removed();
        return removed;
    }
}
