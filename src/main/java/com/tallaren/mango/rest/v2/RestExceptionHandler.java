/*
 * Spring sends each exception thrown by a controller to the closest matching handler here: v2
 * exceptions, access denial, or the catch-all for any other Exception. Spring MVC's own request
 * errors reach handleExceptionInternal through the inherited handlers instead. Every path answers
 * with JSON built from the same ordered map.
 */
package com.tallaren.mango.rest.v2;

import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.i18n.TranslatableMessage;
import com.tallaren.mango.rest.v2.exception.AbstractRestV2Exception;
import com.tallaren.mango.rest.v2.exception.ValidationFailedRestException;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.context.request.WebRequest;
import org.springframework.web.servlet.mvc.method.annotation.ResponseEntityExceptionHandler;

/**
 * Answers exceptions out of the REST controllers with a JSON body
 * {"status": code, "message": translated message, "code": module error code, "validation": result}:
 * an AbstractRestV2Exception with its own status, AccessDeniedException with 403, Spring MVC's own
 * request errors (unreadable body, missing parameter, wrong method ...) with their usual status,
 * and anything else with 500.
 */
@ControllerAdvice
public class RestExceptionHandler extends ResponseEntityExceptionHandler {
    private static final Log LOG = LogFactory.getLog(RestExceptionHandler.class);

    @ExceptionHandler(AbstractRestV2Exception.class)
    public ResponseEntity<Object> handleRestV2Exception(AbstractRestV2Exception e) {
        // getMessage of a v2 exception is already translated through Common.getTranslations, so
        // the client gets text rather than a message key.
        Map<String, Object> body = body(e.getStatus(), e.getMessage());
        // Added only when the exception carries an error code, as that code's number under "code".
        if (e.getErrorCode() != null)
            body.put("code", e.getErrorCode().getCode());
        // Validation failures also carry the full result, so the client can see every failing
        // property.
        if (e instanceof ValidationFailedRestException)
            body.put("validation", ((ValidationFailedRestException) e).getResult());
        // Client errors such as 404 or 422 are not logged; server errors are logged with their
        // cause, which is null for exceptions built without one.
        if (e.getStatus().is5xxServerError())
            LOG.warn("REST call failed: " + e.getMessage(), e.getCause());
        return respond(e.getStatus(), body);
    }

    @ExceptionHandler(AccessDeniedException.class)
    public ResponseEntity<Object> handleAccessDenied(AccessDeniedException e) {
        return respond(HttpStatus.FORBIDDEN, body(HttpStatus.FORBIDDEN, e.getMessage()));
    }

    @ExceptionHandler(Exception.class)
    public ResponseEntity<Object> handleOther(Exception e) {
        // Anything not matched above is unexpected, so it is logged in full, with its stack trace,
        // before the response is built.
        LOG.error("REST call failed", e);
        return respond(HttpStatus.INTERNAL_SERVER_ERROR, body(HttpStatus.INTERNAL_SERVER_ERROR,
                new TranslatableMessage("event.exception2", e.getClass().getName(), e.getMessage())
                        .translate(Common.getTranslations())));
    }

    @Override
    protected ResponseEntity<Object> handleExceptionInternal(Exception e, Object body, HttpHeaders headers,
            HttpStatus status, WebRequest request) {
        // Copies Spring's headers into a new object before setting the content type. The body
        // Spring prepared is dropped in favour of the standard map built from the exception's
        // message.
        HttpHeaders h = new HttpHeaders();
        h.addAll(headers);
        h.setContentType(MediaType.APPLICATION_JSON);
        return new ResponseEntity<>(body(status, e.getMessage()), h, status);
    }

    private Map<String, Object> body(HttpStatus status, String message) {
        // LinkedHashMap keeps insertion order, so status and message come before code and
        // validation in the JSON.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("status", status.value());
        body.put("message", message);
        return body;
    }

    private ResponseEntity<Object> respond(HttpStatus status, Map<String, Object> body) {
        return ResponseEntity.status(status).contentType(MediaType.APPLICATION_JSON).body(body);
    }
}
