/*
 * Request body for writing a value to Modbus registers over IP. Range and data type arrive as code
 * names, and the Id getters convert them to numeric ids through the point locator's code tables.
 * validate checks only that those two names resolve, by throwing on the first one that does not.
 */
package com.serotonin.m2m2.web.mvc.rest.v1.beans;

import com.serotonin.m2m2.modbus.vo.ModbusPointLocatorVO;

/**
 * DTO for setting the value of registers
 * 
 */
public class ModbusIpWriteRegistersBean {
    private ModbusIpConfigurationBean configuration;
    private int slaveId;
    private String range;
    private int offset;
    private String modbusDataType;
    /**
     * The value to write, still as text; nothing in this bean parses it or checks it against the
     * data type.
     */
    private String data; //Value as a string
    
    public ModbusIpConfigurationBean getConfiguration() {
        return configuration;
    }
    public void setConfiguration(ModbusIpConfigurationBean configuration) {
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
     * The code table is looked up again on each call, and validate treats a result of -1 as an
     * unknown name.
     */
    public int getRangeId() {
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
    public String getModbusDataType() {
        return modbusDataType;
    }
    public int getModbusDataTypeId() {
        return ModbusPointLocatorVO.MODBUS_DATA_TYPE_CODES.getId(modbusDataType);
    }
    public void setModbusDataType(String modbusDataType) {
        this.modbusDataType = modbusDataType;
    }
    public String getData() {
        return data;
    }
    public void setData(String data) {
        this.data = data;
    }
    /**
     * Range is checked before data type, so when both are bad the message names only the range;
     * slaveId, offset and data are not checked.
     */
    public void validate() throws Exception { //Quick validation
        int rangeId = getRangeId();
        if (rangeId == -1)
            throw new Exception("Invalid range: " + range);
        
        int dataTypeId = getModbusDataTypeId();
        if (dataTypeId == -1)
            throw new Exception("Invalid data type: " + modbusDataType);
    }
}
