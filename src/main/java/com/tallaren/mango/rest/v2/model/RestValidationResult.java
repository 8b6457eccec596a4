/*
 * Accumulates validation messages, each tied to a property name, so a validator can report every
 * problem before ensureValid turns them into one ValidationFailedRestException carrying this
 * result.
 */
package com.tallaren.mango.rest.v2.model;

import com.serotonin.m2m2.i18n.TranslatableMessage;
import com.serotonin.m2m2.web.mvc.rest.v1.message.RestMessageLevel;
import com.serotonin.m2m2.web.mvc.rest.v1.message.RestValidationMessage;
import com.tallaren.mango.rest.v2.exception.ValidationFailedRestException;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the validation messages of a REST v2 request; ensureValid() throws when any is an error.
 */
public class RestValidationResult {
    private final List<RestValidationMessage> messages = new ArrayList<>();

    public void addError(TranslatableMessage message, String property) {
        // Every helper here adds at ERROR level, so any added message makes ensureValid throw.
        messages.add(new RestValidationMessage(message, RestMessageLevel.ERROR, property));
    }

    public void addRequiredError(String property) {
        addError(new TranslatableMessage("validate.required"), property);
    }

    public void addInvalidValueError(String property) {
        addError(new TranslatableMessage("validate.invalidValue"), property);
    }

    public List<RestValidationMessage> getMessages() {
        // Returns the live list, not a copy.
        return messages;
    }

    /**
     * @throws ValidationFailedRestException carrying this result if any message is an error
     */
    public void ensureValid() throws ValidationFailedRestException {
        // An empty result passes. The exception holds this same object, so any messages added
        // later also appear in it.
        for (RestValidationMessage m : messages)
            if (m.getLevel() == RestMessageLevel.ERROR)
                throw new ValidationFailedRestException(this);
    }
}
