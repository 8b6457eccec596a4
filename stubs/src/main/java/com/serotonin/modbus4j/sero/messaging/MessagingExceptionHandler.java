/* Stand-in for modbus4j's MessagingExceptionHandler: receives errors a slave meets while serving requests. */
package com.serotonin.modbus4j.sero.messaging;

public interface MessagingExceptionHandler {
    void receivedException(Exception e);
}
