/*
 * Lets a caller choose any status without an error code, either with its own message or by
 * wrapping an exception whose message becomes the text.
 */
package com.tallaren.mango.rest.v2.exception;

import com.serotonin.m2m2.i18n.TranslatableMessage;

import org.springframework.http.HttpStatus;

/**
 * A REST v2 failure with any status.
 */
public class GenericRestException extends AbstractRestV2Exception {
    private static final long serialVersionUID = 1L;

    public GenericRestException(HttpStatus status, TranslatableMessage message) {
        super(status, null, message);
    }

    public GenericRestException(HttpStatus status, Exception cause) {
        super(status, cause);
    }
}
