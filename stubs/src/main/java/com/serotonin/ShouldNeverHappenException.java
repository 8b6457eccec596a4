/* Stand-in for the maker's com.serotonin.ShouldNeverHappenException: an unchecked error for states the code rules out. */
package com.serotonin;

public class ShouldNeverHappenException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ShouldNeverHappenException(String message) {
        super(message);
    }

    public ShouldNeverHappenException(Throwable cause) {
        super(cause);
    }
}
