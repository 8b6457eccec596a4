/*
 * Validation message tied to one request property. Jackson writes message, level and property, and
 * the message is translated with the current translations only at serialization time.
 */
package com.serotonin.m2m2.web.mvc.rest.v1.message;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.i18n.TranslatableMessage;

/**
 * A validation message about one property of a request; serialized with the message translated.
 */
public class RestValidationMessage {
    private final TranslatableMessage message;
    private final RestMessageLevel level;
    private final String property;

    public RestValidationMessage(TranslatableMessage message, RestMessageLevel level, String property) {
        this.message = message;
        this.level = level;
        this.property = property;
    }

    /**
     * Hidden from JSON so the raw TranslatableMessage is not written beside the translated text.
     */
    @JsonIgnore
    public TranslatableMessage getTranslatableMessage() {
        return message;
    }

    @JsonGetter("message")
    public String getMessage() {
        return message.translate(Common.getTranslations());
    }

    public RestMessageLevel getLevel() {
        return level;
    }

    public String getProperty() {
        return property;
    }
}
