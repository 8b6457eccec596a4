/*
 * An immutable pair of id and expiry: both fields are final, set once in the constructor and only
 * read back through the two getters.
 */
package com.serotonin.m2m2.web.mvc.rest.v1.model;

/**
 * What a client sees of a v1 temporary resource: its id and when it expires (epoch ms).
 */
public class MangoRestTemporaryResourceModel {
    private final String id;
    private final long expires;

    public MangoRestTemporaryResourceModel(String id, long expires) {
        this.id = id;
        this.expires = expires;
    }

    public String getId() {
        return id;
    }

    public long getExpires() {
        return expires;
    }
}
