/*
 * Serial port configuration for the Modbus REST tools, adding REST validation and a data source
 * XID to the inherited serial port settings. The no-argument constructor only sets a fixed owner
 * name, while the full constructor passes every setting to the superclass. getDataSourceXid
 * returns the owner name, so that field also serves as the data source XID.
 */
package com.tallaren.mango.rest.v2.model;

import com.tallaren.mango.io.serial.SerialPortProxy;
import com.tallaren.mango.rest.v2.exception.ValidationFailedRestException;
import com.serotonin.m2m2.modbus.rt.ModbusSerialPortConfiguration;
import com.serotonin.m2m2.modbus.vo.ModbusSerialDataSourceVO;

import org.apache.commons.lang3.StringUtils;

public class ModbusSerialConfigurationModel extends ModbusSerialPortConfiguration implements BaseModbusConfigurationModel{

    public ModbusSerialConfigurationModel() {
        // Starts the owner name non-empty, so validate's ownerName check passes unless the value
        // is later replaced with null or an empty string.
        this.ownerName = "Modbus API Tools";
    }

    public ModbusSerialConfigurationModel(String ownerName, String commPortId, int baudRate, int flowControlIn, int flowControlOut,
            int dataBits, int stopBits, SerialPortProxy.Parity parity, int timeout, int retries, ModbusSerialDataSourceVO.EncodingType encoding, String accessPermissions) {
        super(ownerName, commPortId, baudRate, flowControlIn, flowControlOut, dataBits, stopBits, parity, timeout, retries, encoding, accessPermissions);
    }
    /* Validate a Serial configuration
     */
    @Override
    public void validate() throws ValidationFailedRestException {
        RestValidationResult result = new RestValidationResult();

        // The parity value has no default, so a model built without it fails this check.
        if(parityValue == null)
            result.addRequiredError("parityValue");
        // StringUtils.isEmpty rejects both null and "", but a string of spaces such as " " passes.
        if(StringUtils.isEmpty(ownerName))
            result.addRequiredError("ownerName");
        if(StringUtils.isEmpty(commPortId))
            result.addRequiredError("commPortId");

        // Collected required-field errors are reported together here.
        result.ensureValid();
    }

    @Override
    public String getDataSourceXid() {
        return ownerName;
    }
}
