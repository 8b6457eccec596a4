/*
 * Always answers 422 with the fixed rest.validationFailed message, and the handler adds the result
 * to the body under "validation". RestValidationResult.ensureValid throws it with itself as the
 * result.
 */
package com.tallaren.mango.rest.v2.exception;

import com.serotonin.m2m2.i18n.TranslatableMessage;
import com.tallaren.mango.rest.v2.model.RestValidationResult;

import org.springframework.http.HttpStatus;

/**
 * A REST v2 request failed validation (422); the result says which properties and why.
 */
public class ValidationFailedRestException extends AbstractRestV2Exception {
    private static final long serialVersionUID = 1L;

    private final RestValidationResult result;

    public ValidationFailedRestException(RestValidationResult result) {
        super(HttpStatus.UNPROCESSABLE_ENTITY, null, new TranslatableMessage("rest.validationFailed"));
        this.result = result;
    }

    public RestValidationResult getResult() {
        return result;
    }
}
