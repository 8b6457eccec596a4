/* Stand-in for modbus4j's IllegalDataAddressException: a ProcessImage throws it for an address it does not serve;
   the slave answers the master with Modbus exception code 2 (illegal data address). */
package com.serotonin.modbus4j.exception;

public class IllegalDataAddressException extends Exception {
    private static final long serialVersionUID = 1L;

    public IllegalDataAddressException() {
        super("Illegal data address");
    }
}
