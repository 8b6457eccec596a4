/*
 * Translatable exception whose getMessage translates its message with the application's current
 * translations, so logs and callers see readable text.
 */
package com.serotonin.m2m2.rt.script;

import com.serotonin.m2m2.i18n.TranslatableException;

/**
 * A script value that can't be turned into a value of the wanted data type.
 */
public class ResultTypeException extends TranslatableException {
    private static final long serialVersionUID = 1L;

    public ResultTypeException(String key, Object... args) {
        super(key, args);
    }

    @Override
    public String getMessage() {
        return getTranslatableMessage().translate(com.serotonin.m2m2.Common.getTranslations());
    }
}
