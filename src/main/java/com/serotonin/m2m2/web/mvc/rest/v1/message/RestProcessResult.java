/*
 * Accumulates a REST call's messages and extra headers while tracking the response status.
 * createResponseEntity then builds the Spring ResponseEntity from them.
 */
package com.serotonin.m2m2.web.mvc.rest.v1.message;

import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.i18n.TranslatableMessage;

import java.util.ArrayList;
import java.util.List;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * Collects the messages and headers of one REST call. The response gets the status of the worst
 * (highest) message added, and each message, translated, as a "messages" header.
 */
public class RestProcessResult<T> {
    public static final String MESSAGES_HEADER = "messages";

    /**
     * Starts at the constructor's status and only ever rises.
     */
    private HttpStatus status;
    private final List<RestMessage> messages = new ArrayList<>();
    private final HttpHeaders headers = new HttpHeaders();

    public RestProcessResult(HttpStatus status) {
        this.status = status;
    }

    public void addRestMessage(HttpStatus status, TranslatableMessage message) {
        addRestMessage(new RestMessage(status, message));
    }

    public void addRestMessage(RestMessage message) {
        messages.add(message);
        // Starting at 200, adding 404 gives 404; a later 401 leaves it at 404 because 401 is
        // lower.
        if (message.getStatus().value() > status.value())
            status = message.getStatus();
    }

    public void addHeader(String name, String value) {
        headers.add(name, value);
    }

    public ResponseEntity<T> createResponseEntity() {
        return createResponseEntity(null);
    }

    public ResponseEntity<T> createResponseEntity(T body) {
        // A fresh header set on every call, so building the response twice does not add the
        // message headers twice.
        HttpHeaders h = new HttpHeaders();
        h.addAll(headers);
        for (RestMessage m : messages)
            h.add(MESSAGES_HEADER, m.getMessage().translate(Common.getTranslations()).replaceAll("[\\r\\n]+", " "));
        return new ResponseEntity<>(body, h, status);
    }
}
