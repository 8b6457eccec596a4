/*
 * Stores one published point's Modbus mapping as plain fields whose setters accept any value. By
 * default a point is a signed two-byte integer at offset 0 in the holding registers. Only
 * getRegisterCount computes anything: it chooses between the stored count and the width of the
 * data type.
 */
package com.tallaren.modbus.publisher.vo;

import com.serotonin.m2m2.vo.publish.PublishedPointVO;
import com.serotonin.modbus4j.code.DataType;
import com.serotonin.modbus4j.code.RegisterRange;

/**
 * Where a data point sits in the slave: its table (RegisterRange: 1 coil, 2 input, 3 holding register, 4 input
 * register), offset and encoding (DataType). Numbers are scaled by 10^decimalPlaces; a read-only point ignores
 * the master's writes.
 */
public class ModbusPublishedPointVO extends PublishedPointVO {
    private static final long serialVersionUID = 1L;

    private int offset;
    private int registerType = RegisterRange.HOLDING_REGISTER;
    private int modbusDataType = DataType.TWO_BYTE_INT_SIGNED;
    /**
     * Read only for CHAR and VARCHAR; stays 0 unless set.
     */
    private int registerCount;
    /**
     * 0 means values are not scaled, since 10^0 = 1.
     */
    private int decimalPlaces;
    private boolean readOnly;

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public int getRegisterType() {
        return registerType;
    }

    public void setRegisterType(int registerType) {
        this.registerType = registerType;
    }

    public int getModbusDataType() {
        return modbusDataType;
    }

    public void setModbusDataType(int modbusDataType) {
        this.modbusDataType = modbusDataType;
    }

    /**
     * @return the registers the point takes: as set for CHAR and VARCHAR, else as many as its data type needs
     */
    public int getRegisterCount() {
        // String types have no fixed width, so the configured count is used, e.g. VARCHAR with
        // registerCount 5 gives 5; any other type gets DataType.getRegisterCount whatever this
        // field holds.
        if (modbusDataType == DataType.CHAR || modbusDataType == DataType.VARCHAR)
            return registerCount;
        return DataType.getRegisterCount(modbusDataType);
    }

    public void setRegisterCount(int registerCount) {
        this.registerCount = registerCount;
    }

    public int getDecimalPlaces() {
        return decimalPlaces;
    }

    public void setDecimalPlaces(int decimalPlaces) {
        this.decimalPlaces = decimalPlaces;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }
}
