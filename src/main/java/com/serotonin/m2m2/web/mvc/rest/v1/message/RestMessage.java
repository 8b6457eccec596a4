/*
 * Immutable pairing of an HTTP status with a translatable message. RestProcessResult uses the
 * status to raise the response status and translates the message into a header.
 */
package com.serotonin.m2m2.web.mvc.rest.v1.message;

import com.serotonin.m2m2.i18n.TranslatableMessage;

import org.springframework.http.HttpStatus;

/**
 * A message for the client together with the HTTP status it calls for.
 */
public class RestMessage {
    private final HttpStatus status;
    private final TranslatableMessage message;

    public RestMessage(HttpStatus status, TranslatableMessage message) {
        this.status = status;
        this.message = message;
    }

    public HttpStatus getStatus() {
        return status;
    }

    public TranslatableMessage getMessage() {
        return message;
    }
}
