/*
 * Keeps temporary resources in a concurrent map keyed by id. put stamps the expiration onto the
 * resource, and both put and get first sweep out every expired entry, so get never returns an
 * entry that had expired by the time of its sweep.
 */
package com.serotonin.m2m2.web.mvc.rest.v1.util;

import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds v1 temporary resources by id; expired ones are dropped whenever the container is used.
 */
public class MangoRestTemporaryResourceContainer<T extends MangoRestTemporaryResource> {
    private final String idPrefix;
    private final Map<String, T> resources = new ConcurrentHashMap<>();

    public MangoRestTemporaryResourceContainer(String idPrefix) {
        this.idPrefix = idPrefix;
    }

    public String generateResourceId() {
        // The prefix followed by the text of a random UUID; put accepts any id, not only ones made
        // here.
        return idPrefix + UUID.randomUUID();
    }

    public void put(String id, T resource, Date expiration) {
        resource.expiration = expiration;
        // Sweeps before inserting, so a new resource is kept even if its expiration has already
        // passed, until the next put or get removes it.
        removeExpired();
        resources.put(id, resource);
    }

    /**
     * @return the resource, or null if there is none with this id or it has expired
     */
    public T get(String id) {
        removeExpired();
        return resources.get(id);
    }

    public T remove(String id) {
        // Removes without sweeping and returns null when the id is absent.
        return resources.remove(id);
    }

    private void removeExpired() {
        resources.values().removeIf(MangoRestTemporaryResource::isExpired);
    }
}
