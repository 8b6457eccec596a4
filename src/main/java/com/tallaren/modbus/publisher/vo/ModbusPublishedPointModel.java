/*
 * Exposes one ModbusPublishedPointVO as JSON; each getter delegates to the wrapped point, so
 * values are read when the model is serialized.
 */
package com.tallaren.modbus.publisher.vo;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.serotonin.m2m2.web.mvc.rest.v1.model.publisher.AbstractPublishedPointModel;

/**
 * REST model of a Modbus published point: where it sits in the slave and how it is encoded.
 */
public class ModbusPublishedPointModel extends AbstractPublishedPointModel<ModbusPublishedPointVO> {

    public ModbusPublishedPointModel(ModbusPublishedPointVO data) {
        super(data);
    }

    @JsonGetter("id")
    public int getId() {
        return data.getId();
    }

    @JsonGetter("xid")
    public String getXid() {
        return data.getXid();
    }

    @JsonGetter("offset")
    public int getOffset() {
        return data.getOffset();
    }

    /**
     * The raw RegisterRange code, not a name.
     */
    @JsonGetter("registerType")
    public int getRegisterType() {
        return data.getRegisterType();
    }

    @JsonGetter("modbusDataType")
    public int getModbusDataType() {
        return data.getModbusDataType();
    }

    /**
     * Reports the VO's derived count: the stored value only for CHAR and VARCHAR, otherwise the
     * size of the data type, so a leftover stored count for any other type never shows here.
     */
    @JsonGetter("registerCount")
    public int getRegisterCount() {
        return data.getRegisterCount();
    }

    @JsonGetter("decimalPlaces")
    public int getDecimalPlaces() {
        return data.getDecimalPlaces();
    }

    @JsonGetter("readOnly")
    public boolean isReadOnly() {
        return data.isReadOnly();
    }
}
