/*
 * A checked exception whose detail text is the untranslated key and arguments, while
 * getTranslatableMessage gives the message to translate for display; the shorter constructors
 * build or pass on the message with no cause.
 */
package com.serotonin.m2m2.i18n;

/**
 * A checked exception that carries a message to translate for the user.
 */
public class TranslatableException extends Exception {
    private static final long serialVersionUID = 1L;

    private final TranslatableMessage translatableMessage;

    public TranslatableException(String key, Object... args) {
        this(new TranslatableMessage(key, args));
    }

    public TranslatableException(TranslatableMessage message) {
        this(message, null);
    }

    public TranslatableException(TranslatableMessage message, Throwable cause) {
        // Throwable's message becomes the key followed by the argument list, as
        // TranslatableMessage.toString writes it.
        super(message.toString(), cause);
        this.translatableMessage = message;
    }

    public TranslatableMessage getTranslatableMessage() {
        return translatableMessage;
    }
}
