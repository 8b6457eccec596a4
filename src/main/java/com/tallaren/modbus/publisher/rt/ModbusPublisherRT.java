/*
 * Holds the shared runtime parts of a Modbus publisher: its configuration, an I/O log sized from
 * the settings and a point value DAO that process image values use to read stored values when a
 * source point is not running. It serves as the set point source when Modbus client writes are
 * applied to data points, naming itself by a fixed type string and its publisher id. Three
 * publisher event types, recursion failure, data type mismatch and data point not settable, are
 * raised through the event manager with a translatable message and an alarm level read from the
 * configuration. The event types are built at construction from the publisher id and these codes,
 * and terminate closes the log after the superclass shuts down.
 */
package com.tallaren.modbus.publisher.rt;

import com.tallaren.modbus.publisher.vo.ModbusPublishedPointVO;
import com.tallaren.modbus.publisher.vo.ModbusPublisherVO;
import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.db.dao.PointValueDao;
import com.serotonin.m2m2.i18n.TranslatableMessage;
import com.serotonin.m2m2.rt.dataImage.PointValueTime;
import com.serotonin.m2m2.rt.dataImage.SetPointSource;
import com.serotonin.m2m2.rt.event.type.EventType;
import com.serotonin.m2m2.rt.event.type.PublisherEventType;
import com.serotonin.m2m2.rt.publish.PublishQueue;
import com.serotonin.m2m2.rt.publish.PublisherRT;
import com.serotonin.m2m2.util.log.ProcessLog;

abstract public class ModbusPublisherRT extends PublisherRT<ModbusPublishedPointVO> implements SetPointSource{

     /**
      * Event codes 3, 4 and 5 each pair with one event type field below, and the same code is used
      * to look up that event's alarm level.
      */
     public final static int RECURSION_FAILURE = 3;
     final EventType recursionFailureEvent = new PublisherEventType(getId(), RECURSION_FAILURE);

     public final static int DATA_TYPE_MISMATCH = 4;
     final EventType dataTypeMismatchEvent = new PublisherEventType(getId(), DATA_TYPE_MISMATCH);

     public final static int DATA_POINT_NOT_SETTABLE = 5;
     final EventType dataPointNotSettableEvent = new PublisherEventType(getId(), DATA_POINT_NOT_SETTABLE);

     final ProcessLog log;
     final ModbusPublisherVO vo;
     final PointValueDao pvd;
    
    public ModbusPublisherRT(ModbusPublisherVO vo) {
        super(vo);
        this.vo = vo;

        // The configured log size is multiplied by one million and truncated, e.g. 2.5 gives
        // 2500000.
        int logSize = (int) (vo.getLogSize() * 1000000);
        if (vo.isLogIO())
            log = new ProcessLog(
                    "ModbusIpPublisherRT-" + vo.getId(), ProcessLog.LogLevel.DEBUG,
                    true,
                    logSize,
                    vo.getLogCount());
        else
            log = new ProcessLog("ModbusIpPublisherRT-" + vo.getId());
        
        // Every process image value of this publisher reads stored values through this one DAO.
        pvd = Common.databaseProxy.newPointValueDao();
    }
    
    public PublishQueue<ModbusPublishedPointVO, PointValueTime> getPublishQueue(){
        // Gives the send thread access to the superclass's queue, which it drains and removes
        // entries from.
        return queue;
    }
    
    public void raiseDataPointNotSettableEvent(String dataPointName) {
        // The data point name becomes the message argument, so each event names the point that
        // could not be set.
        TranslatableMessage tm = new TranslatableMessage("modbus.publisher.event.dataPointNotSettable", dataPointName);
        // The event is raised with the current time and the alarm level for this event type from
        // the publisher's configuration.
        Common.eventManager.raiseEvent(dataPointNotSettableEvent, System.currentTimeMillis(), true,
                vo.getAlarmLevel(DATA_POINT_NOT_SETTABLE, 4), tm, createEventContext());
    }
    
    public void raiseDataTypeMismatchEvent(String dataPointName) {
        TranslatableMessage tm = new TranslatableMessage("modbus.publisher.event.dataTypeMismatch", dataPointName);
        Common.eventManager.raiseEvent(dataTypeMismatchEvent, System.currentTimeMillis(), true,
                vo.getAlarmLevel(DATA_TYPE_MISMATCH, 4), tm, createEventContext());
    }
    
    public void raiseRecursionFailureEvent() {
        TranslatableMessage tm = new TranslatableMessage("modbus.publisher.event.recursionFailure");
        Common.eventManager.raiseEvent(recursionFailureEvent, System.currentTimeMillis(), true,
                vo.getAlarmLevel(RECURSION_FAILURE, 4), tm, createEventContext());
    }

    @Override
    public String getSetPointSourceType() {
        return "MODBUS_PUBLISHER";
    }

    @Override
    public int getSetPointSourceId() {
        return getId();
    }

    @Override
    public TranslatableMessage getSetPointSourceMessage() {
        return new TranslatableMessage("modbus.publisher.setPointSourceMessage");
    }
    
    @Override
    public void terminate(){
        super.terminate();
        log.close();
    }


}
