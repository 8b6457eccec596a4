/* Stand-in for modbus4j's ModbusFactory: makes masters over TCP, UDP and serial lines (j2mod's facades do the
   protocol) and read requests. */
package com.serotonin.modbus4j;

import com.ghgande.j2mod.modbus.facade.AbstractModbusMaster;
import com.ghgande.j2mod.modbus.facade.ModbusTCPMaster;
import com.ghgande.j2mod.modbus.facade.ModbusUDPMaster;
import com.serotonin.modbus4j.ip.IpParameters;
import com.serotonin.modbus4j.msg.ModbusRequest;
import com.serotonin.modbus4j.msg.ReadRequest;
import com.serotonin.modbus4j.serial.SerialMaster;

public class ModbusFactory {
    /** keepAlive keeps the socket open between requests; otherwise each request opens its own connection. */
    public ModbusMaster createTcpMaster(IpParameters params, boolean keepAlive) {
        return new ModbusMaster() {
            @Override
            protected AbstractModbusMaster createMaster(int timeout) {
                return new ModbusTCPMaster(params.getHost(), params.getPort(), timeout, !keepAlive,
                        params.isEncapsulated());
            }
        };
    }

    /** Modbus TCP framing over UDP (j2mod has no RTU over UDP, so encapsulated is not used). */
    public ModbusMaster createUdpMaster(IpParameters params) {
        return new ModbusMaster() {
            @Override
            protected AbstractModbusMaster createMaster(int timeout) {
                // The encapsulated setting is dropped here, unlike modbus4j's UDP master, which
                // sends RTU-framed messages over UDP when it is set.
                return new ModbusUDPMaster(params.getHost(), params.getPort(), timeout);
            }
        };
    }

    /** Settings as SerialMaster describes them. */
    public SerialMaster createRtuMaster(String commPortId, int baudRate, int flowControlIn, int flowControlOut,
            int dataBits, int stopBits, int parity) {
        return new SerialMaster(commPortId, baudRate, flowControlIn, flowControlOut, dataBits, stopBits, parity, false);
    }

    public SerialMaster createAsciiMaster(String commPortId, int baudRate, int flowControlIn, int flowControlOut,
            int dataBits, int stopBits, int parity) {
        return new SerialMaster(commPortId, baudRate, flowControlIn, flowControlOut, dataBits, stopBits, parity, true);
    }

    /** A read of length addresses of range (RegisterRange) from offset. */
    public ModbusRequest createReadRequest(int slaveId, int range, int offset, int length) {
        return new ReadRequest(slaveId, range, offset, length);
    }
}
