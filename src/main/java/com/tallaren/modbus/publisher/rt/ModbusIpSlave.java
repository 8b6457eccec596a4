package com.tallaren.modbus.publisher.rt;

import com.tallaren.modbus.publisher.vo.ModbusIpPublisherVO;
import com.tallaren.modbus.publisher.vo.ModbusPublisherVO;
import com.serotonin.m2m2.Common;
import com.serotonin.modbus4j.ModbusSlaveSet;
import com.serotonin.modbus4j.ProcessImage;
import com.serotonin.modbus4j.exception.ModbusInitException;
import com.serotonin.modbus4j.ip.tcp.TcpSlave;
import com.serotonin.modbus4j.sero.messaging.MessagingExceptionHandler;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class to manage the thread used for the Modbus.TcpSlaveSet
 * 
 * As this is a wrapper we will maintain a reference to each ModbusPublisherRT configured
 * 	for this IP Port
 * 
 */
public class ModbusIpSlave extends Thread implements MessagingExceptionHandler {

	private final static Log LOG = LogFactory.getLog(ModbusIpSlave.class);
	
	private boolean encapsulated;
	private ModbusSlaveSet slave;
	private boolean running;
	private int port;
	private Set<ModbusPublisherRT> publishers;
	
	/**
	 * One instance serves one TCP port. Each publisher sharing the port adds its own process
	 * image, and the images are told apart by slave id.
	 */
	public ModbusIpSlave(ModbusIpPublisherRT rt, ProcessImage processImage){
		super("Modbus Ip Slave :" + rt.getVo().getPort());
		this.port = rt.getVo().getPort();
		this.encapsulated = rt.getVo().isEncapsulated();
		this.publishers = new HashSet<ModbusPublisherRT>();
		publishers.add(rt);
		running = false;
		
		// Port and encapsulation are fixed here. A publisher asking for the same port with other
		// encapsulation cannot join this slave.
		this.slave = new TcpSlave(port, encapsulated);
		slave.addProcessImage(processImage);
		slave.setExceptionHandler(this);
	}
	
	public void register(ModbusPublisherRT rt, ProcessImage processImage){
		this.publishers.add(rt);
		slave.addProcessImage(processImage);
	}
    
	/**
	 * Remove the publisher from this running slave.  
	 * @param rt
	 * @return success
	 */
	public boolean unRegister(ModbusPublisherRT rt){
	    // An unknown publisher returns false and leaves the slave untouched.
	    if(publishers.remove(rt)){
    		int id = ((ModbusIpPublisherVO)rt.getVo()).getSlaveId();
    		// Images are removed by slave id, which relies on ids being unique per port, as
    		// isCompatible requires.
    		slave.removeProcessImage(id);
    		// The slave is stopped only when the last publisher leaves while the thread is
    		// running.
    		if(publishers.size() == 0)
    			//Shutdown the slave as there isn't anyone using it.
    			if(running)
    				slave.stop();
    		return true;
	    }else{
	    	return false;
	    }

	}
		
	public boolean isEncapsulated(){
		return encapsulated;
	}
	
	/**
	 * Add a process image directly to the slave
	 * @param processImage
	 */
	public void addProcessImage(ModbusMangoProcessImage processImage){
		this.slave.addProcessImage(processImage);
	}

	/**
	 * Is the requested RT compatible with this slave
	 * @param rt
	 * @return true if same port and encapsulation and an unused slave id
	 */
	public boolean isCompatible(ModbusPublisherRT rt){

	    // Compatible means the same port, the same encapsulation, and a slave id no current
	    // publisher uses.
	    if(port == ((ModbusIpPublisherVO)rt.getVo()).getPort()){
			
	    	if(encapsulated == ((ModbusIpPublisherVO)rt.getVo()).isEncapsulated()){
				
				for(ModbusPublisherRT pub : publishers){
				  //Check Slave Ids
					if(((ModbusPublisherVO)pub.getVo()).getSlaveId() == ((ModbusPublisherVO)rt.getVo()).getSlaveId()){
						return false;
					}
				}
				return true;
			}
			else{
				return false;
			}
		}
		else{
			return false;
		}
	}
	
	/**
	 * Is the given RT incompatible
	 * @param rt
	 * @return true if same port but different encapsulation or a used slave id
	 */
	public boolean isIncompatible(ModbusPublisherRT rt){

	    // This is not the negation of isCompatible: a different port makes both methods return
	    // false.
	    if(port == ((ModbusIpPublisherVO)rt.getVo()).getPort()){
			
	    	if(encapsulated == ((ModbusIpPublisherVO)rt.getVo()).isEncapsulated()){
				
				for(ModbusPublisherRT pub : publishers){
				  //Check Slave Ids
					if(((ModbusPublisherVO)pub.getVo()).getSlaveId() == ((ModbusPublisherVO)rt.getVo()).getSlaveId()){
						return true;
					}
				}
				return false;
			}
			else{
				return true;
			}
		}
		else{
			return false;
		}
	}

	/* (non-Javadoc)
	 * @see java.lang.Thread#run()
	 */
	@Override
	public void run() {
		try {
			this.running = true;
			
			// Earlier init errors are cleared first. If the start below fails, the error is raised
			// again for every publisher on this port.
			for(ModbusPublisherRT rt : this.publishers){
				//Return to normal the Init Event
				Common.eventManager.returnToNormal(((ModbusIpPublisherRT)rt).modbusInitErrorEvent, System.currentTimeMillis(), rt.getVo().getAlarmLevel(ModbusIpPublisherRT.MODBUS_INIT_ERROR_EVENT, 4));
			}
			
			slave.start();
			
		} catch (ModbusInitException e) {
		    // The cast assumes every publisher in the set is an IP publisher.
		    for(ModbusPublisherRT rt : this.publishers){
		        ((ModbusIpPublisherRT)rt).raiseModbusInitErrorEvent(e.getMessage());
		    }
		}

		this.running = false;
	    
	}

	
	
	public int getPublisherCount(){
		return this.publishers.size();
	}

    /* (non-Javadoc)
     * @see com.serotonin.modbus4j.msg.MessagingExceptionHandler#receivedException(java.lang.Exception)
     */
    @Override
    public void receivedException(Exception e) {
        // Errors from the slave are only logged and raise no event.
        LOG.error("Publisher Slave Error", e);
        
    }
	
}
