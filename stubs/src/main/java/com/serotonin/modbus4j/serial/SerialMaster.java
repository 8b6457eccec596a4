/* Stand-in for modbus4j's SerialMaster: a Modbus RTU or ASCII master on a serial port, handed on to j2mod's
   ModbusSerialMaster (which opens the port with jSerialComm). Settings use the javax.comm numbering:
   stop bits 1, 2 (or 3 for 1.5); parity 0 none, 1 odd, 2 even, 3 mark, 4 space; flow control bits 1 RTS/CTS in,
   2 RTS/CTS out, 4 XON/XOFF in, 8 XON/XOFF out (0 none). */
package com.serotonin.modbus4j.serial;

import com.ghgande.j2mod.modbus.Modbus;
import com.ghgande.j2mod.modbus.facade.AbstractModbusMaster;
import com.ghgande.j2mod.modbus.facade.ModbusSerialMaster;
import com.ghgande.j2mod.modbus.net.AbstractSerialConnection;
import com.ghgande.j2mod.modbus.util.SerialParameters;
import com.serotonin.modbus4j.ModbusMaster;

public class SerialMaster extends ModbusMaster {
    private final SerialParameters parameters = new SerialParameters();

    public SerialMaster(String commPortId, int baudRate, int flowControlIn, int flowControlOut, int dataBits,
            int stopBits, int parity, boolean ascii) {
        parameters.setPortName(commPortId);
        parameters.setBaudRate(baudRate);
        parameters.setFlowControlIn(flowControl(flowControlIn));
        parameters.setFlowControlOut(flowControl(flowControlOut));
        parameters.setDatabits(dataBits);
        parameters.setStopbits(stopBits == 2 ? AbstractSerialConnection.TWO_STOP_BITS
                : stopBits == 3 ? AbstractSerialConnection.ONE_POINT_FIVE_STOP_BITS
                : AbstractSerialConnection.ONE_STOP_BIT);
        parameters.setParity(parity);
        parameters.setEncoding(ascii ? Modbus.SERIAL_ENCODING_ASCII : Modbus.SERIAL_ENCODING_RTU);
    }

    @Override
    protected AbstractModbusMaster createMaster(int timeout) {
        return new ModbusSerialMaster(parameters, timeout);
    }

    private static int flowControl(int javaxComm) {
        int flags = AbstractSerialConnection.FLOW_CONTROL_DISABLED;
        if ((javaxComm & 3) != 0)
            flags |= AbstractSerialConnection.FLOW_CONTROL_RTS_ENABLED | AbstractSerialConnection.FLOW_CONTROL_CTS_ENABLED;
        if ((javaxComm & 4) != 0)
            flags |= AbstractSerialConnection.FLOW_CONTROL_XONXOFF_IN_ENABLED;
        if ((javaxComm & 8) != 0)
            flags |= AbstractSerialConnection.FLOW_CONTROL_XONXOFF_OUT_ENABLED;
        return flags;
    }
}
