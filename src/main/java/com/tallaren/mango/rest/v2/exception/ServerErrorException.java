/*
 * Always answers 500. The handler logs it because of that status, with the wrapped exception as
 * the cause when it is built from one.
 */
package com.tallaren.mango.rest.v2.exception;

import com.serotonin.m2m2.i18n.TranslatableMessage;

import org.springframework.http.HttpStatus;

/**
 * A REST v2 call failed inside the server (500).
 */
public class ServerErrorException extends AbstractRestV2Exception {
    private static final long serialVersionUID = 1L;

    public ServerErrorException(TranslatableMessage message) {
        super(HttpStatus.INTERNAL_SERVER_ERROR, null, message);
    }

    public ServerErrorException(Exception cause) {
        super(HttpStatus.INTERNAL_SERVER_ERROR, cause);
    }
}
