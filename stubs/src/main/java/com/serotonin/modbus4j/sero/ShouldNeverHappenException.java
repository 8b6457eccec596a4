/* Stand-in for modbus4j's ShouldNeverHappenException: an unchecked error for states the code treats as impossible. */
package com.serotonin.modbus4j.sero;

public class ShouldNeverHappenException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ShouldNeverHappenException(String message) {
        super(message);
    }

    public ShouldNeverHappenException(Throwable cause) {
        super(cause);
    }
}
