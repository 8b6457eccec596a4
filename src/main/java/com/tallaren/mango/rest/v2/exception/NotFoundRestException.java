/*
 * Always answers 404 with the fixed rest.doesNotExist message and no error code; it takes no
 * arguments, so the message cannot name the missing thing.
 */
package com.tallaren.mango.rest.v2.exception;

import com.serotonin.m2m2.i18n.TranslatableMessage;

import org.springframework.http.HttpStatus;

/**
 * The thing a REST v2 call names does not exist (404).
 */
public class NotFoundRestException extends AbstractRestV2Exception {
    private static final long serialVersionUID = 1L;

    public NotFoundRestException() {
        super(HttpStatus.NOT_FOUND, null, new TranslatableMessage("rest.doesNotExist"));
    }
}
