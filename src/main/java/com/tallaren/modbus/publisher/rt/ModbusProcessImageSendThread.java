/*
 * Drains the publisher's queue of point value updates into a Modbus process image on its own
 * thread. Each pass moves up to MAX_DATA_ITEMS entries, one at a time, then waits 100 ms before
 * the next pass. Points are added to and removed from the image through initializePoint and
 * terminatePoint, and getProcessImage gives out the image that is kept updated.
 */
package com.tallaren.modbus.publisher.rt;

import com.tallaren.modbus.publisher.vo.ModbusPublishedPointVO;
import com.tallaren.modbus.publisher.vo.ModbusPublisherVO;
import com.serotonin.m2m2.rt.dataImage.PointValueTime;
import com.serotonin.m2m2.rt.publish.PublishQueueEntry;
import com.serotonin.m2m2.rt.publish.PublishedPointRT;
import com.serotonin.m2m2.rt.publish.SendThread;
import com.serotonin.m2m2.util.log.ProcessLog;

public class ModbusProcessImageSendThread
extends SendThread{
    
    private static int MAX_DATA_ITEMS = 100000;
    private ModbusMangoProcessImage image;
    private ModbusPublisherRT publisher;
    private ProcessLog log;
    
    
    
    public ModbusProcessImageSendThread(ModbusPublisherRT publisher){
        super("Modbus Process Image");
        this.publisher = publisher;
        ModbusPublisherVO pvo = (ModbusPublisherVO) publisher.getVo();
        // The configured log size is multiplied by one million and truncated, e.g. 2.5 gives
        // 2500000.
        int logSize = (int) (pvo.getLogSize() * 1000000);
        if (pvo.isLogIO())
            log = new ProcessLog(
                    "ModbusProcessImageSendThread-" + pvo.getId(), ProcessLog.LogLevel.DEBUG,
                    true,
                    logSize,
                    pvo.getLogCount());
        else
            log = new ProcessLog("ModbusProcessImageSendThread-" + pvo.getId());

        // The image is built once per thread from the publisher's slave id and strict addressing
        // setting.
        image = new ModbusMangoProcessImage(pvo.getSlaveId(), pvo.isStrictAddressing());   
    }
    


    @Override
    protected void runImpl() {
        while(isRunning()){
            // The batch limit bounds one pass; an empty queue ends the pass early.
            for(int i = 0; i < MAX_DATA_ITEMS; i++){
                PublishQueueEntry<ModbusPublishedPointVO, PointValueTime> entry = publisher.getPublishQueue().next();
                if(entry == null)
                    break;
                // The entry is removed before it is applied, so one that throws is logged and
                // dropped rather than met again.
                publisher.getPublishQueue().remove(entry);
                try{
                    image.updateValue(entry);
                }catch(Exception e){
                    log.error(e);
                }
            } 
            // The pause follows every pass, even one that stopped at the batch limit with entries
            // still queued.
            waitImpl(100);
        }
    }
    
    @Override
    public void terminate(){
        super.terminate();
        log.close();
    }
    
    public ModbusMangoProcessImage getProcessImage(){
        return image;
    }

     public void terminatePoint(PublishedPointRT<ModbusPublishedPointVO> rt){
       image.removePoint(rt, publisher);
    }
    
    public void initializePoint(PublishedPointRT<ModbusPublishedPointVO> rt){
        image.addPoint(rt, publisher);
    }
}
