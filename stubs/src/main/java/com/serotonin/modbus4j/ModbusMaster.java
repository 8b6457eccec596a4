/* Stand-in for modbus4j's ModbusMaster: a connection to Modbus slaves that sends requests and reads or writes
   locator values. The protocol is j2mod's: init() connects a j2mod master made by the subclass (TCP, UDP or
   serial); an exception answer from a slave comes back as a response with isException() set. */
package com.serotonin.modbus4j;

import com.ghgande.j2mod.modbus.Modbus;
import com.ghgande.j2mod.modbus.ModbusException;
import com.ghgande.j2mod.modbus.ModbusSlaveException;
import com.ghgande.j2mod.modbus.facade.AbstractModbusMaster;
import com.serotonin.modbus4j.code.RegisterRange;
import com.serotonin.modbus4j.exception.ErrorResponseException;
import com.serotonin.modbus4j.exception.ModbusInitException;
import com.serotonin.modbus4j.exception.ModbusTransportException;
import com.serotonin.modbus4j.locator.BaseLocator;
import com.serotonin.modbus4j.locator.BinaryLocator;
import com.serotonin.modbus4j.msg.ModbusRequest;
import com.serotonin.modbus4j.msg.ModbusResponse;
import com.serotonin.modbus4j.msg.ReadRequest;
import com.serotonin.modbus4j.msg.ReadResponse;
import com.serotonin.modbus4j.msg.WriteCoilRequest;
import com.serotonin.modbus4j.msg.WriteRegisterRequest;
import com.serotonin.modbus4j.msg.WriteRegistersRequest;

public abstract class ModbusMaster {
    private int timeout = 500;
    private int retries = 2;
    private AbstractModbusMaster master;

    /** A new, unconnected j2mod master with the given timeout (milliseconds). */
    protected abstract AbstractModbusMaster createMaster(int timeout);

    /** Milliseconds to wait for an answer; takes effect at init(). */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    /** Extra attempts after a failed request; takes effect at init(). */
    public void setRetries(int retries) {
        this.retries = retries;
    }

    /** Accepted and not used: j2mod reads its own streams. */
    public void setePoll(Object ePoll) {
    }

    public synchronized void init() throws ModbusInitException {
        if (master != null)
            return;
        AbstractModbusMaster m = createMaster(timeout);
        try {
            m.connect();
        } catch (Exception e) {
            m.disconnect();
            throw new ModbusInitException(e);
        }
        m.setRetries(retries + 1); // j2mod counts every try (and makes 0 its default of 5)
        master = m;
    }

    public synchronized boolean isInitialized() {
        return master != null;
    }

    public synchronized void destroy() {
        if (master != null) {
            master.disconnect();
            master = null;
        }
    }

    /** Most addresses one read may ask for: 2000 bits or 125 registers. */
    public int getMaxReadCount(int range) {
        return range == RegisterRange.COIL_STATUS || range == RegisterRange.INPUT_STATUS ? 2000 : 125;
    }

    public int getMaxWriteRegisterCount() {
        return 123;
    }

    public ModbusResponse send(ModbusRequest request) throws ModbusTransportException {
        AbstractModbusMaster m;
        synchronized (this) {
            m = master;
        }
        if (m == null)
            throw new ModbusTransportException("Modbus master is not initialized", request.getSlaveId());
        try {
            return request.execute(m);
        } catch (ModbusSlaveException e) {
            return request.createExceptionResponse(e.getType());
        } catch (ModbusException | RuntimeException e) {
            throw new ModbusTransportException(e, request.getSlaveId());
        }
    }

    /** Reads the locator's registers (or bit) and converts them: Boolean, Number or String. */
    @SuppressWarnings("unchecked")
    public <T> T getValue(BaseLocator<T> locator) throws ModbusTransportException, ErrorResponseException {
        int range = locator.getRange();
        boolean bits = range == RegisterRange.COIL_STATUS || range == RegisterRange.INPUT_STATUS;
        ReadRequest request = new ReadRequest(locator.getSlaveId(), range, locator.getOffset(),
                bits ? 1 : locator.getRegisterCount());
        ReadResponse response = (ReadResponse) send(request);
        if (response.isException())
            throw new ErrorResponseException(request, response);
        if (bits)
            return (T) Boolean.valueOf(response.getBooleanData()[0]);
        short[] data = response.getShortData();
        byte[] bytes = new byte[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            bytes[i * 2] = (byte) (data[i] >> 8);
            bytes[i * 2 + 1] = (byte) data[i];
        }
        return locator.bytesToValueRealOffset(bytes, 0);
    }

    /**
     * Writes a coil, or a holding register value (Boolean for a register bit, which is read, changed and written
     * back; Number or String for the others). Other tables are read-only.
     */
    @SuppressWarnings("unchecked")
    public void setValue(BaseLocator<?> locator, Object value) throws ModbusTransportException, ErrorResponseException {
        int slaveId = locator.getSlaveId();
        int offset = locator.getOffset();
        ModbusRequest request;
        if (locator.getRange() == RegisterRange.COIL_STATUS)
            request = new WriteCoilRequest(slaveId, offset, (Boolean) value);
        else if (locator.getRange() != RegisterRange.HOLDING_REGISTER)
            throw new ModbusTransportException("Range " + locator.getRange() + " is not writable", slaveId);
        else if (locator instanceof BinaryLocator) {
            ReadRequest read = new ReadRequest(slaveId, RegisterRange.HOLDING_REGISTER, offset, 1);
            ReadResponse current = (ReadResponse) send(read);
            if (current.isException())
                throw new ErrorResponseException(read, current);
            int mask = 1 << ((BinaryLocator) locator).getBit();
            int register = current.getShortData()[0];
            request = new WriteRegisterRequest(slaveId, offset, (Boolean) value ? register | mask : register & ~mask);
        } else {
            short[] data = ((BaseLocator<Object>) locator).valueToShorts(value);
            if (data.length == 1)
                request = new WriteRegisterRequest(slaveId, offset, data[0]);
            else
                request = new WriteRegistersRequest(slaveId, offset, data);
        }
        ModbusResponse response = send(request);
        if (response.isException())
            throw new ErrorResponseException(request, response);
    }

    /**
     * True when node answers a read of holding register 0 normally or with an exception of its own. No answer,
     * "gateway target device failed to respond" and "illegal data address" are not a node: j2mod's TCP slave gives
     * illegal data address for a unit id it doesn't serve (so a node without holding register 0 isn't found).
     */
    public boolean testSlaveNode(int node) {
        try {
            int code = send(new ReadRequest(node, RegisterRange.HOLDING_REGISTER, 0, 1)).getExceptionCode();
            return code != Modbus.ILLEGAL_ADDRESS_EXCEPTION && code != Modbus.GATEWAY_TARGET_NO_RESPONSE;
        } catch (ModbusTransportException e) {
            return false;
        }
    }
}
