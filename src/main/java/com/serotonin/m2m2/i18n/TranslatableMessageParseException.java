/*
 * A checked exception thrown by TranslatableMessage.deserialize when its text is not a well-formed
 * serialized message.
 */
package com.serotonin.m2m2.i18n;

/**
 * Thrown when a serialized TranslatableMessage can't be read back.
 */
public class TranslatableMessageParseException extends Exception {
    private static final long serialVersionUID = 1L;

    public TranslatableMessageParseException(String message) {
        super(message);
    }
}
