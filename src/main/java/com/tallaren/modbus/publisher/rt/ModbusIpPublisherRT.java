package com.tallaren.modbus.publisher.rt;

import com.tallaren.modbus.publisher.vo.ModbusIpPublisherVO;
import com.tallaren.modbus.publisher.vo.ModbusPublishedPointVO;
import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.i18n.TranslatableMessage;
import com.serotonin.m2m2.rt.dataImage.DataPointRT;
import com.serotonin.m2m2.rt.event.type.EventType;
import com.serotonin.m2m2.rt.event.type.PublisherEventType;
import com.serotonin.m2m2.rt.publish.PublishedPointRT;

/**
 * Modbus IP Publisher Runtime
 *
 */
public class ModbusIpPublisherRT extends ModbusPublisherRT {
    /**
     * Each id keys its PublisherEventType and also selects the configured alarm level, which falls
     * back to 4.
     */
    public static final int PORT_IN_USE_EVENT = 6;
    public static final int MODBUS_INIT_ERROR_EVENT = 7;
    public static final int ENCAPSULATION_MISMATCH = 8;

    /**
     * Field initializers run after super(vo) returns, so getId() here sees what the parent
     * constructor set.
     */
    final EventType portInUseEvent = new PublisherEventType(this.getId(), PORT_IN_USE_EVENT);
    final EventType modbusInitErrorEvent = new PublisherEventType(this.getId(), MODBUS_INIT_ERROR_EVENT);
    final EventType encapsulationMismatchEvent = new PublisherEventType(this.getId(), ENCAPSULATION_MISMATCH);

    private ModbusIpPublisherVO vo;
    private ModbusProcessImageSendThread sendThread;


    public ModbusIpPublisherRT(ModbusIpPublisherVO vo) {
        super(vo);
        this.vo = vo;

    }

    //
    // Lifecycle
    //
    public void initialize() {

        // Create the Modbus Slave Process Image, this will need values from each registered point to function correctly.
        this.sendThread = new ModbusProcessImageSendThread(this);
        // The send thread must exist before this call because it is passed in. Points are added
        // before registration, so the image already holds every configured point when it reaches
        // ModbusSlaveManager.
        super.initialize(sendThread);
        //Add each configured point
        for(PublishedPointRT<ModbusPublishedPointVO> rt : this.pointRTs){
            sendThread.initializePoint(rt);
        }

        ModbusSlaveManager.register(this, sendThread.getProcessImage());
    }

    @Override
    public void terminate() {
        super.terminate();

        ModbusSlaveManager.unRegister(this);
    }


    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        this.log.close();
    }


    /**
     * Method to raise an event when an Encapsulation Mismatch occurs
     * @param voName
     */
    public void raiseEncapsulationMismatchEvent(String voName){

        // The message uses the name passed in, not this publisher's own name.
        TranslatableMessage tm = new TranslatableMessage("modbus.ip.publisher.event.encapsulationMismatch", new Object[] {voName});
        Common.eventManager.raiseEvent(encapsulationMismatchEvent,
                System.currentTimeMillis(), true, vo.getAlarmLevel(ENCAPSULATION_MISMATCH, 4), tm, this.createEventContext());

    }
  /**
     * Method to raise an event when an Modbus Init Error Occurs
     * @param description
     */
    public void raiseModbusInitErrorEvent(String description){

        TranslatableMessage tm = new TranslatableMessage("modbus.ip.publisher.event.initError", new Object[] {vo.getName(), description});
        Common.eventManager.raiseEvent(modbusInitErrorEvent,
                System.currentTimeMillis(), true, vo.getAlarmLevel(MODBUS_INIT_ERROR_EVENT, 4), tm, this.createEventContext());

    }
    
    @Override
    protected void pointInitialized(PublishedPointRT<ModbusPublishedPointVO> rt) {
        super.pointInitialized(rt);

        //Add to the ProcessImage if we have the data point
        DataPointRT pointRT = Common.runtimeManager.getDataPoint(rt.getVo().getDataPointId());
        // A point whose data point is not running stays out of the image. Reads at its address
        // then follow the strictAddressing rule. A point already in the image is replaced, not added twice.
        if(pointRT != null){
            this.sendThread.terminatePoint(rt);
            this.sendThread.initializePoint(rt);
        }
    }
    
    @Override
    protected void pointTerminated (PublishedPointRT<ModbusPublishedPointVO> rt) {
        super.pointTerminated(rt);
        // This runs whether or not the point was ever added to the image.
        this.sendThread.terminatePoint(rt);
    }

    @Override
    public ModbusIpPublisherVO getVo() {
        return vo;
    }

}
