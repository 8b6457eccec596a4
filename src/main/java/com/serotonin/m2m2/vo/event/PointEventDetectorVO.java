/*
 * Configuration of an event detector that is attached to a data point. createRuntime picks the
 * runtime class from detectorType, and the only type handled is analog limit. The owning data
 * point is held in a transient field, so it is not serialized and must be set again with
 * njbSetDataPoint after the object is read back.
 */
package com.serotonin.m2m2.vo.event;

import java.io.Serializable;

import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.rt.event.detectors.AnalogLimitDetectorRT;
import com.serotonin.m2m2.rt.event.detectors.TimeDelayedEventDetectorRT;
import com.serotonin.m2m2.vo.DataPointVO;

/**
 * An event detector of a data point. The analog limit detector raises its event while the point's value stays
 * outside its low and high limits for the duration.
 */
public class PointEventDetectorVO implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The only detector type that createRuntime can build.
     */
    public static final int TYPE_ANALOG_LIMIT = 1;

    private int id = -1;
    private String xid;
    private String alias;
    /**
     * New detectors start as analog limit detectors.
     */
    private int detectorType = TYPE_ANALOG_LIMIT;
    private int alarmLevel;
    private double lowLimit;
    private double highLimit;
    private int duration;
    /**
     * The unit that duration is counted in; new detectors count in seconds.
     */
    private int durationType = Common.TimePeriods.SECONDS;
    /**
     * Transient: after deserialization this is null until njbSetDataPoint is called again.
     */
    private transient DataPointVO dataPoint;

    public TimeDelayedEventDetectorRT createRuntime() {
        // Any type other than TYPE_ANALOG_LIMIT has no runtime and fails with
        // IllegalStateException, so a new type needs its own case here.
        switch (detectorType) {
            case TYPE_ANALOG_LIMIT:
                // The runtime gets this object and reads its limits, duration and data point from
                // it.
                return new AnalogLimitDetectorRT(this);
            default:
                throw new IllegalStateException("Unknown detector type " + detectorType);
        }
    }

    public DataPointVO njbGetDataPoint() {
        return dataPoint;
    }

    public void njbSetDataPoint(DataPointVO dataPoint) {
        this.dataPoint = dataPoint;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getXid() {
        return xid;
    }

    public void setXid(String xid) {
        this.xid = xid;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public int getDetectorType() {
        return detectorType;
    }

    public void setDetectorType(int detectorType) {
        this.detectorType = detectorType;
    }

    public int getAlarmLevel() {
        return alarmLevel;
    }

    public void setAlarmLevel(int alarmLevel) {
        this.alarmLevel = alarmLevel;
    }

    public double getLowLimit() {
        return lowLimit;
    }

    public void setLowLimit(double lowLimit) {
        this.lowLimit = lowLimit;
    }

    public double getHighLimit() {
        return highLimit;
    }

    public void setHighLimit(double highLimit) {
        this.highLimit = highLimit;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getDurationType() {
        return durationType;
    }

    public void setDurationType(int durationType) {
        this.durationType = durationType;
    }
}
