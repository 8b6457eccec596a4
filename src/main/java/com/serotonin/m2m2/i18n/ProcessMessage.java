/*
 * Pairs a message with the name of the field it concerns, and renders the pair either translated
 * or as the raw key and arguments.
 */
package com.serotonin.m2m2.i18n;

/**
 * One validation message, tied to a field (its context key) or generic when the key is null.
 */
public class ProcessMessage {
    private final String contextKey;
    private final TranslatableMessage contextualMessage;

    public ProcessMessage(String contextKey, TranslatableMessage contextualMessage) {
        this.contextKey = contextKey;
        this.contextualMessage = contextualMessage;
    }

    public String getContextKey() {
        return contextKey;
    }

    public TranslatableMessage getContextualMessage() {
        return contextualMessage;
    }

    public String toString(Translations translations) {
        String text = contextualMessage.translate(translations);
        // Example: key "name" with a message translating to "Required" gives "name --> Required";
        // a null key gives only "Required".
        return contextKey == null ? text : contextKey + " --> " + text;
    }

    @Override
    public String toString() {
        return contextKey == null ? contextualMessage.toString() : contextKey + " --> " + contextualMessage;
    }
}
