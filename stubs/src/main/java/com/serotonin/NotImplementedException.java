/* Stand-in for the maker's com.serotonin.NotImplementedException: thrown by operations a class does not support. */
package com.serotonin;

public class NotImplementedException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public NotImplementedException() {
        super();
    }

    public NotImplementedException(String message) {
        super(message);
    }
}
