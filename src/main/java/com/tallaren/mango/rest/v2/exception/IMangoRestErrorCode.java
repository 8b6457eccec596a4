/*
 * The getCode number is what the handler writes into the response body as "code".
 */
package com.tallaren.mango.rest.v2.exception;

/**
 * A numbered error a REST v2 exception can carry, e.g. a module's enum of error codes.
 */
public interface IMangoRestErrorCode {
    int getCode();
}
