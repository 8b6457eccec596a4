/*
 * Only the nested Parity enum has content here: each parity constant carries a fixed integer, from
 * NONE 0 through SPACE 4, which getValue returns.
 */
package com.tallaren.mango.io.serial;

/**
 * A serial port as the program opens it. Only its parity names are used here.
 */
public abstract class SerialPortProxy {

    /**
     * Parity settings, valued as the serial masters number them (0 none .. 4 space).
     */
    public enum Parity {
        NONE(0), ODD(1), EVEN(2), MARK(3), SPACE(4);

        private final int value;

        Parity(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
