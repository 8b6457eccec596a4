/*
 * Holds the wrapped object that subclass getters and setters read and write directly, while the
 * object itself stays out of the JSON.
 */
package com.serotonin.m2m2.web.mvc.rest.v1.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * A REST model that reads and writes through to the object it wraps.
 */
public abstract class AbstractRestModel<T> {
    protected T data;

    public AbstractRestModel(T data) {
        this.data = data;
    }

    @JsonIgnore
    public T getData() {
        return data;
    }
}
