/*
 * Carries a Modbus point locator as a REST body. Range and data type arrive as code names, which
 * getRangeId and getModbusDataTypeId turn into the ids ModbusPointLocatorVO uses. validate copies
 * the addressing fields into a fresh VO, lets the VO validate them, and turns its messages into
 * one exception.
 */
package com.serotonin.m2m2.web.mvc.rest.v1.beans;

import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.i18n.ProcessMessage;
import com.serotonin.m2m2.i18n.ProcessResult;
import com.serotonin.m2m2.modbus.vo.ModbusPointLocatorVO;

/**
 * DTO of a point locator: range and data type by their code names.
 */
public class ModbusPointLocatorBean {
    /**
     * When a body omits them, the slave defaults to 1 and the charset to ASCII.
     */
    private int slaveId = 1;
    private String range;
    private int offset;
    private String modbusDataType;
    private int bit;
    private int registerCount;
    private String charset = "ASCII";
    private boolean settableOverride;
    private double multiplier = 1;
    private double additive;

    /**
     * Validates the locator as ModbusPointLocatorVO does.
     * @throws Exception naming every invalid field
     */
    public void validate() throws Exception {
        ModbusPointLocatorVO vo = new ModbusPointLocatorVO();
        vo.setSlaveId(slaveId);
        // An unknown code arrives as -1, so the VO's own validation decides how it is reported.
        vo.setRange(getRangeId());
        vo.setOffset(offset);
        vo.setModbusDataType(getModbusDataTypeId());
        vo.setBit(bit);
        vo.setRegisterCount(registerCount);
        vo.setCharset(charset);
        // settableOverride, multiplier and additive are not copied into the VO, so they are never
        // validated here.
        ProcessResult result = new ProcessResult();
        vo.validate(result);
        if (result.getHasMessages()) {
            StringBuilder sb = new StringBuilder();
            for (ProcessMessage m : result.getMessages())
                sb.append(sb.length() == 0 ? "" : ", ").append(m.toString(Common.getTranslations()));
            // Thrown only when the VO reported at least one message.
            throw new Exception(sb.toString());
        }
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
     * -1 when the range is not a known code.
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

    /**
     * -1 when the data type is not a known code.
     */
    public int getModbusDataTypeId() {
        return ModbusPointLocatorVO.MODBUS_DATA_TYPE_CODES.getId(modbusDataType);
    }

    public void setModbusDataType(String modbusDataType) {
        this.modbusDataType = modbusDataType;
    }

    public int getBit() {
        return bit;
    }

    public void setBit(int bit) {
        this.bit = bit;
    }

    public int getRegisterCount() {
        return registerCount;
    }

    public void setRegisterCount(int registerCount) {
        this.registerCount = registerCount;
    }

    public String getCharset() {
        return charset;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    public boolean isSettableOverride() {
        return settableOverride;
    }

    public void setSettableOverride(boolean settableOverride) {
        this.settableOverride = settableOverride;
    }

    public double getMultiplier() {
        return multiplier;
    }

    public void setMultiplier(double multiplier) {
        this.multiplier = multiplier;
    }

    public double getAdditive() {
        return additive;
    }

    public void setAdditive(double additive) {
        this.additive = additive;
    }
}
