/*
 * Serial port configuration that also acts as a self-validating request bean. It takes all port
 * settings from its parent class and adds a list of validation messages. validate writes to that
 * list and getMessages reads it, so messages should be read after validate has run.
 */
package com.serotonin.m2m2.web.mvc.rest.v1.beans;

import com.tallaren.mango.io.serial.SerialPortProxy;
import com.serotonin.m2m2.i18n.TranslatableMessage;
import com.serotonin.m2m2.modbus.rt.ModbusSerialPortConfiguration;
import com.serotonin.m2m2.modbus.vo.ModbusSerialDataSourceVO;
import com.serotonin.m2m2.web.mvc.rest.v1.message.RestMessageLevel;
import com.serotonin.m2m2.web.mvc.rest.v1.message.RestValidationMessage;

import java.util.ArrayList;
import java.util.List;

public class ModbusSerialConfigurationBean extends ModbusSerialPortConfiguration implements BaseModbusBean {

    /**
     * Messages are appended and never cleared, so calling validate twice on a bean with a null
     * parity records the same error twice.
     */
    private List<RestValidationMessage> messages = new ArrayList<>();
    
    public ModbusSerialConfigurationBean() {
        // The no-argument constructor sets this fixed owner name; the full constructor takes the
        // owner name from the caller instead.
        this.ownerName = "Modbus API Tools";
    }
    
    public ModbusSerialConfigurationBean(String ownerName, String commPortId, int baudRate, int flowControlIn,
                                         int flowControlOut, int dataBits, int stopBits, SerialPortProxy.Parity parity, int timeout,
                                         int retries, ModbusSerialDataSourceVO.EncodingType encoding, String accessPermissions) {
        super(ownerName, commPortId, baudRate, flowControlIn, flowControlOut, dataBits, stopBits, parity, timeout, retries, encoding,
                accessPermissions);
    }
    
    @Override
    public boolean validate() {
        // A null parity is the only case checked here; it adds a required-field error tied to the
        // parityValue field.
        if (parityValue == null) {
            messages.add(new RestValidationMessage(new TranslatableMessage("validate.required"), RestMessageLevel.ERROR, "parityValue"));
        }
        // The result counts every message in the list, including any left from earlier calls.
        return messages.size() == 0;
    }
    
    @Override
    public List<RestValidationMessage> getMessages() {
        return this.messages;
    }
    
}
