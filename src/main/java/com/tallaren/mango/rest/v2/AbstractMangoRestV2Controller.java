package com.tallaren.mango.rest.v2;

/**
 * Base of the REST v2 controllers. They report failures by throwing AbstractRestV2Exceptions,
 * which RestExceptionHandler answers.
 */
public abstract class AbstractMangoRestV2Controller {
}
