/*
 * Checked exception carrying a translatable message; its plain message is the message key, and
 * getErrorMessage returns the whole message for translating.
 */
package com.serotonin.m2m2;

import com.serotonin.m2m2.i18n.TranslatableMessage;

/**
 * Thrown by a licence check that fails.
 */
public class LicenseViolatedException extends Exception {
    private static final long serialVersionUID = 1L;

    private final TranslatableMessage errorMessage;

    public LicenseViolatedException(TranslatableMessage errorMessage) {
        super(errorMessage.getKey());
        this.errorMessage = errorMessage;
    }

    public TranslatableMessage getErrorMessage() {
        return errorMessage;
    }
}
