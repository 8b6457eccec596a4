/*
 * Wraps a ModbusPointLocatorVO so its fields can be read and written as JSON, with range and
 * modbus data type given as code names from the VO's code tables. validate reuses the VO's own
 * checks, and createBaseLocator builds the modbus4j locator from the same fields, so it expects a
 * locator that has already passed validate.
 */
package com.tallaren.mango.rest.v2.model;

import com.serotonin.m2m2.i18n.ProcessMessage;
import com.serotonin.m2m2.i18n.ProcessResult;
import com.serotonin.m2m2.modbus.vo.ModbusPointLocatorVO;
import com.serotonin.m2m2.web.mvc.rest.v1.model.dataPoint.PointLocatorModel;
import com.serotonin.modbus4j.locator.BaseLocator;
import com.tallaren.mango.rest.v2.exception.ValidationFailedRestException;

import java.nio.charset.Charset;

/**
 * REST model of a ModbusPointLocatorVO: range and data type by their code names.
 */
public class ModbusPointLocatorModel extends PointLocatorModel<ModbusPointLocatorVO> {

    public ModbusPointLocatorModel() {
        // Starts from a fresh VO so that JSON can fill it through the setters.
        super(new ModbusPointLocatorVO());
    }

    public ModbusPointLocatorModel(ModbusPointLocatorVO data) {
        super(data);
    }

    @Override
    public String getTypeName() {
        return "PL.MODBUS";
    }

    /**
     * Validates the locator as its VO does.
     */
    public void validate() throws ValidationFailedRestException {
        ProcessResult response = new ProcessResult();
        data.validate(response);
        RestValidationResult result = new RestValidationResult();
        // Copies each message the VO added to the ProcessResult, keeping its context key as the
        // property name.
        for (ProcessMessage m : response.getMessages())
            result.addError(m.getContextualMessage(), m.getContextKey());
        // Every copied message is added as an error, so any message from the VO makes this throw
        // ValidationFailedRestException.
        result.ensureValid();
    }

    /**
     * @return the modbus4j locator of a valid locator
     */
    public BaseLocator<?> createBaseLocator() {
        // Charset.forName throws for a null or unknown charset name, so a charset that was never
        // checked fails here.
        return BaseLocator.createLocator(data.getSlaveId(), data.getRange(), data.getOffset(),
                data.getModbusDataType(), data.getBit(), data.getRegisterCount(), Charset.forName(data.getCharset()));
    }

    public int getSlaveId() {
        return data.getSlaveId();
    }

    public void setSlaveId(int slaveId) {
        data.setSlaveId(slaveId);
    }

    public String getRange() {
        return ModbusPointLocatorVO.RANGE_CODES.getCode(data.getRange());
    }

    public void setRange(String range) {
        // Converts a code name back to the range id through the same table the getter uses, so a
        // value read out and sent back keeps its id.
        data.setRange(ModbusPointLocatorVO.RANGE_CODES.getId(range));
    }

    public int getOffset() {
        return data.getOffset();
    }

    public void setOffset(int offset) {
        data.setOffset(offset);
    }

    public String getModbusDataType() {
        return ModbusPointLocatorVO.MODBUS_DATA_TYPE_CODES.getCode(data.getModbusDataType());
    }

    public void setModbusDataType(String modbusDataType) {
        // The same code-name lookup as for the range, but through MODBUS_DATA_TYPE_CODES.
        data.setModbusDataType(ModbusPointLocatorVO.MODBUS_DATA_TYPE_CODES.getId(modbusDataType));
    }

    public int getBit() {
        return data.getBit();
    }

    public void setBit(int bit) {
        data.setBit(bit);
    }

    public int getRegisterCount() {
        return data.getRegisterCount();
    }

    public void setRegisterCount(int registerCount) {
        data.setRegisterCount(registerCount);
    }

    public String getCharset() {
        return data.getCharset();
    }

    public void setCharset(String charset) {
        // Stored unchecked; createBaseLocator is where the name is first turned into a Charset.
        data.setCharset(charset);
    }

    public boolean isSettableOverride() {
        return data.isSettableOverride();
    }

    public void setSettableOverride(boolean settableOverride) {
        data.setSettableOverride(settableOverride);
    }

    public double getMultiplier() {
        return data.getMultiplier();
    }

    public void setMultiplier(double multiplier) {
        data.setMultiplier(multiplier);
    }

    public double getAdditive() {
        return data.getAdditive();
    }

    public void setAdditive(double additive) {
        data.setAdditive(additive);
    }
}
