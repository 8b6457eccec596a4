/*
 * The only concrete exception here that takes an error code, so its number reaches the response
 * body's code field along with the chosen status.
 */
package com.tallaren.mango.rest.v2.exception;

import com.serotonin.m2m2.i18n.TranslatableMessage;

import org.springframework.http.HttpStatus;

/**
 * A REST v2 failure that a module reports with one of its own error codes.
 */
public class ModuleRestV2Exception extends AbstractRestV2Exception {
    private static final long serialVersionUID = 1L;

    public ModuleRestV2Exception(HttpStatus status, IMangoRestErrorCode errorCode, TranslatableMessage message) {
        super(status, errorCode, message);
    }
}
