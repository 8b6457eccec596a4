/* Stand-in for the com.serotonin.json library's checked exception: thrown by JSON reading and writing. */
package com.serotonin.json;

public class JsonException extends Exception {
    private static final long serialVersionUID = 1L;

    public JsonException() {
    }

    public JsonException(String message) {
        super(message);
    }

    public JsonException(Throwable cause) {
        super(cause);
    }

    public JsonException(String message, Throwable cause) {
        super(message, cause);
    }
}
