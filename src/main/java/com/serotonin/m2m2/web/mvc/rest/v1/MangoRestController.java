/*
 * Base for v1 REST controllers. checkUser reads the current user from Common and, when there is
 * none, records a 401 message in the call's RestProcessResult. The other helpers build the 404,
 * 422 and 500 messages that controllers add, each with its translation key.
 */
package com.serotonin.m2m2.web.mvc.rest.v1;

import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.i18n.TranslatableMessage;
import com.serotonin.m2m2.vo.User;
import com.serotonin.m2m2.web.mvc.rest.v1.message.RestMessage;
import com.serotonin.m2m2.web.mvc.rest.v1.message.RestProcessResult;

import javax.servlet.http.HttpServletRequest;

import org.springframework.http.HttpStatus;

/**
 * Base of the v1 REST controllers: finds the logged-in user and makes the common messages.
 */
public abstract class MangoRestController {

    /**
     * @return the user logged in for this request, or null after adding an unauthorized message to result
     */
    protected User checkUser(HttpServletRequest request, RestProcessResult<?> result) {
        User user = Common.getUser();
        if (user == null)
            result.addRestMessage(getUnauthorizedMessage());
        return user;
    }

    protected RestMessage getUnauthorizedMessage() {
        return new RestMessage(HttpStatus.UNAUTHORIZED, new TranslatableMessage("rest.unauthorized"));
    }

    protected RestMessage getDoesNotExistMessage() {
        return new RestMessage(HttpStatus.NOT_FOUND, new TranslatableMessage("rest.doesNotExist"));
    }

    protected RestMessage getValidationFailedError() {
        return new RestMessage(HttpStatus.UNPROCESSABLE_ENTITY, new TranslatableMessage("rest.validationFailed"));
    }

    protected RestMessage getInternalServerErrorMessage(String message) {
        // The free-text message fills the common.default template, so an arbitrary error string
        // can be shown.
        return new RestMessage(HttpStatus.INTERNAL_SERVER_ERROR, new TranslatableMessage("common.default", message));
    }
}
