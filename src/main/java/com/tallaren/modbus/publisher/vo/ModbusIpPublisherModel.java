/*
 * Exposes a ModbusIpPublisherVO as JSON for the REST API. Each getter reads straight from the
 * wrapped VO, so the model keeps no state of its own and shows the VO's settings as they are when
 * it is serialized. The points list is rebuilt on every call by wrapping each published point in a
 * ModbusPublishedPointModel.
 */
package com.tallaren.modbus.publisher.vo;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.serotonin.m2m2.web.mvc.rest.v1.model.publisher.AbstractPublisherModel;

/**
 * REST model of a Modbus IP publisher: its slave, queue, snapshot and log settings and its points.
 */
public class ModbusIpPublisherModel extends AbstractPublisherModel<ModbusIpPublisherVO, ModbusPublishedPointVO> {

    /**
     * Every getter below reads the VO passed in here.
     */
    public ModbusIpPublisherModel(ModbusIpPublisherVO data) {
        super(data);
    }

    @JsonGetter("id")
    public int getId() {
        return data.getId();
    }

    @JsonGetter("points")
    public List<ModbusPublishedPointModel> getPoints() {
        // A new list on each call, so changes made to the returned list do not reach the VO's
        // points.
        List<ModbusPublishedPointModel> points = new ArrayList<>();
        for (ModbusPublishedPointVO p : data.getPoints())
            points.add(new ModbusPublishedPointModel(p));
        return points;
    }

    @JsonGetter("slaveId")
    public int getSlaveId() {
        return data.getSlaveId();
    }

    /**
     * The VO's default is 502 unless it has been set.
     */
    @JsonGetter("port")
    public int getPort() {
        return data.getPort();
    }

    @JsonGetter("encapsulated")
    public boolean isEncapsulated() {
        return data.isEncapsulated();
    }

    @JsonGetter("strictAddressing")
    public boolean isStrictAddressing() {
        return data.isStrictAddressing();
    }

    /**
     * Passed on as the raw int the VO stores; neither class here checks its range.
     */
    @JsonGetter("publishType")
    public int getPublishType() {
        return data.getPublishType();
    }

    @JsonGetter("queueWarningSize")
    public int getQueueWarningSize() {
        return data.getQueueWarningSize();
    }

    @JsonGetter("queueDiscardSize")
    public int getQueueDiscardSize() {
        return data.getQueueDiscardSize();
    }

    @JsonGetter("sendSnapshot")
    public boolean isSendSnapshot() {
        return data.isSendSnapshot();
    }

    @JsonGetter("snapshotSendPeriods")
    public int getSnapshotSendPeriods() {
        return data.getSnapshotSendPeriods();
    }

    @JsonGetter("snapshotSendPeriodType")
    public int getSnapshotSendPeriodType() {
        return data.getSnapshotSendPeriodType();
    }

    @JsonGetter("logIO")
    public boolean isLogIO() {
        return data.isLogIO();
    }

    /**
     * Size of the I/O log file in MB; a float, so fractions such as 0.5 pass through.
     */
    @JsonGetter("logSize")
    public float getLogSize() {
        return data.getLogSize();
    }

    @JsonGetter("logCount")
    public int getLogCount() {
        return data.getLogCount();
    }
}
