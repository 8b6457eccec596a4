package com.tallaren.mango.rest.v2.model;

import com.serotonin.m2m2.modbus.vo.ModbusPointLocatorVO;
import com.tallaren.mango.rest.v2.exception.ValidationFailedRestException;

import java.util.List;

/**
 * Models a write request that takes typed data and allows a modbus data type to be specified.
 *
 * @param <CF>
 */
public class TypedModbusWriteRequest<CF extends BaseModbusConfigurationModel> extends ModbusReadRequest<CF> {
    /**
     * Holds a list of values rather than shorts, so this class extends the read request and not
     * the raw write request.
     */
    private List<Object> data;

    /** Modbus data type used to encode/decode the data that was written */
    private String modbusDataType;

    public List<Object> getData() {
        return data;
    }
    public void setData(List<Object> data) {
        this.data = data;
    }
    public void setModbusDataType(String type) {
        this.modbusDataType = type;
    }
    public String getModbusDataType() {
        return modbusDataType;
    }


    public int getModbusDataTypeId() {
        return ModbusPointLocatorVO.MODBUS_DATA_TYPE_CODES.getId(modbusDataType);
    }

    @Override
    public void validate() throws ValidationFailedRestException {
        super.validate();
        RestValidationResult result = new RestValidationResult();
        if (getModbusDataTypeId() == -1)
            result.addInvalidValueError("modbusDataType");
        result.ensureValid();
    }
}
