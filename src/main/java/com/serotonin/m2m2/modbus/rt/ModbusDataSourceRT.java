/*
 * Adds to the base data source runtime a helper that turns Modbus exceptions into user messages.
 * localExceptionMessage checks the exception's type in a fixed order and falls back to the base
 * runtime's getExceptionMessage for anything else.
 */
package com.serotonin.m2m2.modbus.rt;

import com.serotonin.m2m2.i18n.TranslatableMessage;
import com.serotonin.m2m2.rt.dataSource.DataSourceRT;
import com.serotonin.m2m2.vo.dataSource.DataSourceVO;
import com.serotonin.modbus4j.exception.ErrorResponseException;
import com.serotonin.modbus4j.exception.ModbusIdException;
import com.serotonin.modbus4j.exception.ModbusInitException;
import com.serotonin.modbus4j.exception.ModbusTransportException;

/**
 * The runtime of a Modbus IP or serial data source. It keeps the base runtime's devices and points; the Modbus
 * tools reach slaves through their own masters.
 */
public class ModbusDataSourceRT extends DataSourceRT {

    public ModbusDataSourceRT(DataSourceVO<?> vo) {
        super(vo);
    }

    /**
     * @return a message for a Modbus exception, naming the slave where the exception knows it
     */
    public static TranslatableMessage localExceptionMessage(Exception e) {
        if (e instanceof ErrorResponseException) {
            ErrorResponseException ere = (ErrorResponseException) e;
            // The slave id comes from the request that drew the error reply, and the text comes
            // from the reply's exception message.
            return new TranslatableMessage("event.modbus.errorResponse", ere.getOriginalRequest().getSlaveId(),
                    ere.getErrorResponse().getExceptionMessage());
        }
        // Checks run in order, so an exception matching more than one type gets the first matching
        // message.
        if (e instanceof ModbusTransportException)
            return new TranslatableMessage("event.modbus.noResponse", ((ModbusTransportException) e).getSlaveId(),
                    e.getMessage());
        if (e instanceof ModbusIdException)
            return new TranslatableMessage("event.modbus.idError", e.getMessage());
        if (e instanceof ModbusInitException)
            return new TranslatableMessage("event.modbus.initError", e.getMessage());
        return getExceptionMessage(e);
    }
}
