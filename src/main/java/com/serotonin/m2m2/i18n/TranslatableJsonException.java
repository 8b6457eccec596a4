/*
 * A JsonException whose plain message is only the key, while getMsg carries the key with its
 * arguments for translation.
 */
package com.serotonin.m2m2.i18n;

import com.serotonin.json.JsonException;

/**
 * A JSON import error with a message to translate for the user.
 */
public class TranslatableJsonException extends JsonException {
    private static final long serialVersionUID = 1L;

    private final TranslatableMessage msg;

    public TranslatableJsonException(String key, Object... args) {
        // The arguments appear only in msg, not in the text getMessage returns.
        super(key);
        this.msg = new TranslatableMessage(key, args);
    }

    public TranslatableMessage getMsg() {
        return msg;
    }
}
