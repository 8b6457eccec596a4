/* Stand-in for modbus4j's TcpSlave: a Modbus TCP slave (RTU framing over TCP when encapsulated) on one port of all
   interfaces. j2mod's ModbusSlave does the networking and protocol; every ProcessImage added is served under its
   slave id, and each read or write a master sends calls into that ProcessImage. An unknown slave id, or an
   IllegalDataAddressException from the image, is answered with exception code 2. */
package com.serotonin.modbus4j.ip.tcp;

import com.ghgande.j2mod.modbus.ModbusException;
import com.ghgande.j2mod.modbus.procimg.DigitalIn;
import com.ghgande.j2mod.modbus.procimg.DigitalOut;
import com.ghgande.j2mod.modbus.procimg.FIFO;
import com.ghgande.j2mod.modbus.procimg.File;
import com.ghgande.j2mod.modbus.procimg.IllegalAddressException;
import com.ghgande.j2mod.modbus.procimg.InputRegister;
import com.ghgande.j2mod.modbus.procimg.Register;
import com.ghgande.j2mod.modbus.procimg.SimpleDigitalIn;
import com.ghgande.j2mod.modbus.procimg.SimpleInputRegister;
import com.ghgande.j2mod.modbus.slave.ModbusSlave;
import com.ghgande.j2mod.modbus.slave.ModbusSlaveFactory;
import com.ghgande.j2mod.modbus.slave.ModbusSlaveType;
import com.serotonin.modbus4j.ModbusSlaveSet;
import com.serotonin.modbus4j.ProcessImage;
import com.serotonin.modbus4j.base.ModbusUtils;
import com.serotonin.modbus4j.exception.IllegalDataAddressException;
import com.serotonin.modbus4j.exception.ModbusInitException;

public class TcpSlave extends ModbusSlaveSet {
    /** Connections served at the same time. */
    private static final int POOL_SIZE = 16;

    private final int port;
    private final boolean encapsulated;
    private ModbusSlave slave;
    private boolean running;

    public TcpSlave(int port, boolean encapsulated) {
        this.port = port;
        this.encapsulated = encapsulated;
    }

    @Override
    public synchronized void addProcessImage(ProcessImage processImage) {
        super.addProcessImage(processImage);
        if (slave != null)
            slave.addProcessImage(processImage.getSlaveId(), new Image(processImage));
    }

    @Override
    public synchronized ProcessImage removeProcessImage(int slaveId) {
        if (slave != null)
            slave.removeProcessImage(slaveId);
        return super.removeProcessImage(slaveId);
    }

    /** Opens the port and serves until stop() is called (or the thread is interrupted). */
    @Override
    public synchronized void start() throws ModbusInitException {
        // j2mod keeps one slave per port and would hand back a running one: a port in use here is an error.
        ModbusSlave s = null;
        try {
            synchronized (ModbusSlaveFactory.class) {
                if (ModbusSlaveFactory.getSlave(ModbusSlaveType.TCP, port) != null)
                    throw new ModbusInitException("Port " + port + " is already served by another slave");
                // Serves at most 16 connections at a time, unlike modbus4j's TcpSlave, which gives
                // each accepted connection its own task in an unbounded cached thread pool.
                s = ModbusSlaveFactory.createTCPSlave(port, POOL_SIZE, encapsulated);
            }
            for (ProcessImage processImage : getProcessImages())
                s.addProcessImage(processImage.getSlaveId(), new Image(processImage));
            s.open();
        } catch (ModbusException e) {
            if (s != null)
                ModbusSlaveFactory.close(s);
            throw new ModbusInitException(e);
        }
        slave = s;
        running = true;
        try {
            while (running)
                wait();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            close();
        }
    }

    /** Closes the port; start() returns. */
    @Override
    public synchronized void stop() {
        running = false;
        close();
        notifyAll();
    }

    private void close() {
        if (slave != null) {
            ModbusSlaveFactory.close(slave);
            slave = null;
        }
    }

    /**
     * One ProcessImage as j2mod sees it. j2mod asks for a range inside its error handling but reads the values
     * only when it writes the answer, so ranges are read at once; an IllegalDataAddressException becomes j2mod's
     * IllegalAddressException (exception code 2). Any other error from the image is passed to the exception
     * handler: a read then gives 0/false, a write is answered with code 2.
     */
    private class Image implements com.ghgande.j2mod.modbus.procimg.ProcessImage {
        private final ProcessImage image;

        Image(ProcessImage image) {
            this.image = image;
        }

        private boolean readBit(boolean coil, int offset) {
            synchronized (image) {
                try {
                    return coil ? image.getCoil(offset) : image.getInput(offset);
                } catch (IllegalDataAddressException e) {
                    throw new IllegalAddressException();
                } catch (RuntimeException e) {
                    exceptionOccurred(e);
                    return false;
                }
            }
        }

        private short readRegister(boolean holding, int offset) {
            synchronized (image) {
                try {
                    return holding ? image.getHoldingRegister(offset) : image.getInputRegister(offset);
                } catch (IllegalDataAddressException e) {
                    throw new IllegalAddressException();
                } catch (RuntimeException e) {
                    exceptionOccurred(e);
                    return 0;
                }
            }
        }

        private void writeCoil(int offset, boolean value) {
            synchronized (image) {
                try {
                    image.writeCoil(offset, value);
                } catch (IllegalDataAddressException e) {
                    throw new IllegalAddressException();
                } catch (RuntimeException e) {
                    exceptionOccurred(e);
                    throw new IllegalAddressException(e.getMessage());
                }
            }
        }

        private void writeRegister(int offset, short value) {
            synchronized (image) {
                try {
                    image.writeHoldingRegister(offset, value);
                } catch (IllegalDataAddressException e) {
                    throw new IllegalAddressException();
                } catch (RuntimeException e) {
                    exceptionOccurred(e);
                    throw new IllegalAddressException(e.getMessage());
                }
            }
        }

        @Override
        public DigitalOut[] getDigitalOutRange(int offset, int count) {
            DigitalOut[] coils = new DigitalOut[count];
            synchronized (image) {
                for (int i = 0; i < count; i++)
                    coils[i] = new Coil(this, offset + i, readBit(true, offset + i));
            }
            return coils;
        }

        @Override
        public DigitalOut getDigitalOut(int offset) {
            return new Coil(this, offset, null);
        }

        @Override
        public int getDigitalOutCount() {
            return 65536;
        }

        @Override
        public DigitalIn[] getDigitalInRange(int offset, int count) {
            DigitalIn[] inputs = new DigitalIn[count];
            synchronized (image) {
                for (int i = 0; i < count; i++)
                    inputs[i] = new SimpleDigitalIn(readBit(false, offset + i));
            }
            return inputs;
        }

        @Override
        public DigitalIn getDigitalIn(int offset) {
            return new SimpleDigitalIn(readBit(false, offset));
        }

        @Override
        public int getDigitalInCount() {
            return 65536;
        }

        @Override
        public InputRegister[] getInputRegisterRange(int offset, int count) {
            InputRegister[] regs = new InputRegister[count];
            synchronized (image) {
                for (int i = 0; i < count; i++)
                    regs[i] = new SimpleInputRegister(readRegister(false, offset + i) & 0xffff);
            }
            return regs;
        }

        @Override
        public InputRegister getInputRegister(int offset) {
            return new SimpleInputRegister(readRegister(false, offset) & 0xffff);
        }

        @Override
        public int getInputRegisterCount() {
            return 65536;
        }

        @Override
        public Register[] getRegisterRange(int offset, int count) {
            Register[] regs = new Register[count];
            synchronized (image) {
                for (int i = 0; i < count; i++)
                    regs[i] = new Holding(this, offset + i, readRegister(true, offset + i));
            }
            return regs;
        }

        @Override
        public Register getRegister(int offset) {
            return new Holding(this, offset, null);
        }

        @Override
        public int getRegisterCount() {
            return 65536;
        }

        @Override
        public File getFile(int offset) {
            throw new IllegalAddressException();
        }

        @Override
        public File getFileByNumber(int number) {
            throw new IllegalAddressException();
        }

        @Override
        public int getFileCount() {
            return 0;
        }

        @Override
        public FIFO getFIFO(int offset) {
            throw new IllegalAddressException();
        }

        @Override
        public FIFO getFIFOByAddress(int address) {
            throw new IllegalAddressException();
        }

        @Override
        public int getFIFOCount() {
            return 0;
        }
    }

    /** A coil whose value was read with its range, or is read when asked; set() writes through to the image. */
    private static class Coil implements DigitalOut {
        private final Image image;
        private final int offset;
        private Boolean value;

        Coil(Image image, int offset, Boolean value) {
            this.image = image;
            this.offset = offset;
            this.value = value;
        }

        @Override
        public boolean isSet() {
            if (value == null)
                value = image.readBit(true, offset);
            return value;
        }

        @Override
        public void set(boolean b) {
            image.writeCoil(offset, b);
            value = b;
        }
    }

    /** A holding register whose value was read with its range, or is read when asked; setValue writes through. */
    private static class Holding implements Register {
        private final Image image;
        private final int offset;
        private Short value;

        Holding(Image image, int offset, Short value) {
            this.image = image;
            this.offset = offset;
            this.value = value;
        }

        @Override
        public short toShort() {
            if (value == null)
                value = image.readRegister(true, offset);
            return value;
        }

        @Override
        public int getValue() {
            return toShort() & 0xffff;
        }

        @Override
        public int toUnsignedShort() {
            return getValue();
        }

        @Override
        public byte[] toBytes() {
            short s = toShort();
            return new byte[] { (byte) (s >> 8), (byte) s };
        }

        @Override
        public void setValue(int v) {
            image.writeRegister(offset, (short) v);
            value = (short) v;
        }

        @Override
        public void setValue(short v) {
            setValue((int) v);
        }

        @Override
        public void setValue(byte[] bytes) {
            setValue((int) ModbusUtils.toShort(bytes[0], bytes[1]));
        }
    }
}
