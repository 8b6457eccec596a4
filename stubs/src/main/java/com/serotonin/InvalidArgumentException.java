/* Stand-in for the maker's com.serotonin.InvalidArgumentException: a checked error for a value that can't be parsed. */
package com.serotonin;

public class InvalidArgumentException extends Exception {
    private static final long serialVersionUID = 1L;

    public InvalidArgumentException(String message) {
        super(message);
    }
}
