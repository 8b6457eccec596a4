/*
 * Collects messages and named values during a validation or operation. It also keeps a stack of
 * context names that addContextualMessage joins in front of a field name. Callers push a context
 * before validating a nested part and pop it after, so pushes and pops must pair up; popping an
 * empty stack throws NoSuchElementException.
 */
package com.serotonin.m2m2.i18n;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The outcome of a validation or an operation: messages, tied to fields or generic, and named data. Pushed
 * contexts prefix the field names of the messages added while they are in place, joined by dots.
 */
public class ProcessResult {
    private final List<ProcessMessage> messages = new ArrayList<>();
    private final Map<String, Object> data = new LinkedHashMap<>();
    private final Deque<String> contexts = new ArrayDeque<>();

    public void addContextualMessage(String contextKey, String key, Object... args) {
        StringBuilder sb = new StringBuilder();
        // push puts the newest context at the head, so the descending iterator runs from the
        // oldest: after pushing "a" then "b", field "x" becomes "a.b.x".
        contexts.descendingIterator().forEachRemaining(c -> sb.append(c).append('.'));
        messages.add(new ProcessMessage(sb + contextKey, new TranslatableMessage(key, args)));
    }

    /**
     * Unlike addContextualMessage, this uses the key as given, without the pushed contexts.
     */
    public void addMessage(String contextKey, TranslatableMessage message) {
        messages.add(new ProcessMessage(contextKey, message));
    }

    public void pushContext(String context) {
        contexts.push(context);
    }

    public void popContext() {
        contexts.pop();
    }

    public boolean getHasMessages() {
        return !messages.isEmpty();
    }

    public List<ProcessMessage> getMessages() {
        // The live list is returned, so changes a caller makes show up in this result.
        return messages;
    }

    public void addData(String key, Object value) {
        // The LinkedHashMap keeps values in the order first added; adding an existing key replaces
        // its value.
        data.put(key, value);
    }

    public Map<String, Object> getData() {
        return data;
    }
}
