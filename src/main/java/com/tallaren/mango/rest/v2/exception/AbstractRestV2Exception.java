/*
 * Carries an HTTP status, an optional error code and a translatable message. getMessage translates
 * that message on every call, so the handler and the logs get text rather than a key.
 */
package com.tallaren.mango.rest.v2.exception;

import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.i18n.TranslatableMessage;

import org.springframework.http.HttpStatus;

/**
 * A failed REST v2 call: the status to answer with, an optional error code and the message for the
 * client. RestExceptionHandler turns it into the response.
 */
public abstract class AbstractRestV2Exception extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final HttpStatus status;
    private final IMangoRestErrorCode errorCode;
    private final TranslatableMessage translatableMessage;

    public AbstractRestV2Exception(HttpStatus status, IMangoRestErrorCode errorCode, TranslatableMessage message) {
        this.status = status;
        this.errorCode = errorCode;
        this.translatableMessage = message;
    }

    public AbstractRestV2Exception(HttpStatus status, Exception cause) {
        // Keeps the cause for logging. The message falls back to the cause's class name when the
        // cause has no message, e.g. a bare NullPointerException yields its class name.
        super(cause);
        this.status = status;
        this.errorCode = null;
        this.translatableMessage = new TranslatableMessage("common.default",
                cause.getMessage() != null ? cause.getMessage() : cause.getClass().getName());
    }

    public HttpStatus getStatus() {
        return status;
    }

    public IMangoRestErrorCode getErrorCode() {
        return errorCode;
    }

    public TranslatableMessage getTranslatableMessage() {
        return translatableMessage;
    }

    @Override
    public String getMessage() {
        // Falls back to the plain exception message only when a subclass passed a null
        // translatable message.
        return translatableMessage == null ? super.getMessage() : translatableMessage.translate(Common.getTranslations());
    }
}
