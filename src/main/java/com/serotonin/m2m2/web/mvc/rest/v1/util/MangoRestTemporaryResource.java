/*
 * Base of the temporary resources: it holds a fixed id and an expiration that
 * MangoRestTemporaryResourceContainer.put sets, and it answers whether that time has passed.
 */
package com.serotonin.m2m2.web.mvc.rest.v1.util;

import com.serotonin.m2m2.web.mvc.rest.v1.model.MangoRestTemporaryResourceModel;

import java.util.Date;

/**
 * Something a v1 REST call started that clients poll by id until it expires. The container sets
 * the expiration when the resource is put in.
 */
public abstract class MangoRestTemporaryResource {
    protected final String resourceId;
    protected Date expiration;

    public MangoRestTemporaryResource(String resourceId) {
        this.resourceId = resourceId;
    }

    public boolean isExpired() {
        // With no expiration set, the resource never expires; it counts as expired from the exact
        // millisecond of its expiration onward.
        return expiration != null && System.currentTimeMillis() >= expiration.getTime();
    }

    /**
     * @return the resource's current state for the client
     */
    protected abstract MangoRestTemporaryResourceModel createModel();
}
