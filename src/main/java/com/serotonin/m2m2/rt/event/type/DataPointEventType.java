/*
 * Identifies an event of one detector on one data point. The point id is the first reference and
 * the detector id the second, so the base class's equality and hashing take both into account.
 */
package com.serotonin.m2m2.rt.event.type;

/**
 * An event of a data point's detector.
 */
public class DataPointEventType extends EventType {
    private static final long serialVersionUID = 1L;

    private final int dataPointId;
    private final int pointEventDetectorId;

    public DataPointEventType(int dataPointId, int pointEventDetectorId) {
        this.dataPointId = dataPointId;
        this.pointEventDetectorId = pointEventDetectorId;
    }

    @Override
    public String getEventType() {
        return EventTypeNames.DATA_POINT;
    }

    @Override
    public int getReferenceId1() {
        return dataPointId;
    }

    @Override
    public int getReferenceId2() {
        return pointEventDetectorId;
    }
}
