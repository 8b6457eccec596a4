/*
 * Base request for reading a block of Modbus values: a configuration of type CF, a slave id, a
 * range name, a start offset and a length. validate gathers errors for a missing configuration, an
 * unknown range and an out-of-range offset, then reports them together through ensureValid. Slave
 * id and length are not checked here.
 */
package com.tallaren.mango.rest.v2.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.tallaren.mango.rest.v2.exception.ValidationFailedRestException;
import com.serotonin.m2m2.modbus.vo.ModbusPointLocatorVO;

public abstract class ModbusReadRequest<CF extends BaseModbusConfigurationModel> {

    private CF configuration;
    private int slaveId;
    private String range;
    private int offset;
    private int length;

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }


    public CF getConfiguration() {
        return configuration;
    }

    public void setConfiguration(CF configuration) {
        this.configuration = configuration;
    }

    public int getSlaveId() {
        return slaveId;
    }

    public void setSlaveId(int slaveId) {
        this.slaveId = slaveId;
    }

    public String getRange() {
        return range;
    }

    /**
     * Hidden from JSON so that only the range name is serialized, not this derived code.
     */
    @JsonIgnore
    public int getRangeId() {
        // Looks the range name up in the locator VO's code table; validate treats a result of -1
        // as an unknown range.
        return ModbusPointLocatorVO.RANGE_CODES.getId(range);
    }

    public void setRange(String range) {
        this.range = range;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void validate() throws ValidationFailedRestException {
        RestValidationResult result = new RestValidationResult();
        // Any exception from the configuration's own validate leaves this method before range and
        // offset are checked.
        if(configuration != null)
            configuration.validate();
        else
            result.addRequiredError("configuration");

        if(this.getRangeId() == -1)
            result.addInvalidValueError("range");
        // The offset must fit in 16 bits: 0 and 65535 pass, while -1 and 65536 are rejected.
        if(offset < 0 || offset > 65535)
            result.addInvalidValueError("offset");

        result.ensureValid();
    }
}
