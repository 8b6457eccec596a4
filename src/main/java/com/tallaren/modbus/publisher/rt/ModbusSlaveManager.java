package com.tallaren.modbus.publisher.rt;

import com.serotonin.m2m2.Common;

import java.util.HashSet;
import java.util.Set;

/**
 *
 * A class to manage which Modbus Slaves will serve which Modbus Publishers
 *
 */
public class ModbusSlaveManager {
    /**
     * Shared IP slaves; one slave can serve several publishers.
     */
    private Set<ModbusIpSlave> ipSlaves = new HashSet<ModbusIpSlave>();


    /**
     * Eager singleton; only the static methods reach it.
     */
    private static ModbusSlaveManager instance = new ModbusSlaveManager();

    private ModbusSlaveManager(){
    }

    /**
     * Method to add a Publisher rt to a Modbus Slave
     *
     * @param rt the publisher to register
     * @param image the process image served for the publisher
     * @return false if an incompatible slave prevents registration, otherwise true
     */
    public static boolean register(ModbusPublisherRT rt, ModbusMangoProcessImage image){
        // The scan stops at the first slave that is either compatible, which is joined, or
        // incompatible, which blocks registration; slaves that are neither are passed over, and if
        // none decide, a new slave is started.
        boolean registered = false;
        boolean canCreate = true;
        if(rt instanceof ModbusIpPublisherRT){
            for(ModbusIpSlave slave : instance.ipSlaves){
                if(slave.isCompatible(rt)){
                    slave.register(rt, image);
                    registered = true;
                    break;
                }
                // Compatibility is tested first, so a slave that reports both accepts the
                // publisher.
                if(slave.isIncompatible(rt)){
                    canCreate = false;
                    break;
                }
            }
            if(!registered){
                if(canCreate){
                    ModbusIpSlave slave = new ModbusIpSlave((ModbusIpPublisherRT) rt, image);
                    slave.start();
                    instance.ipSlaves.add(slave);
                    return true;
                }
                else{
                    ((ModbusIpPublisherRT) rt).raiseModbusInitErrorEvent(Common.translate("modbus.ip.publisher.event.slaveIncompatible"));
                    return false;
                }
            }
            else{
                return true;
            }
        }
        else{// Not an IP publisher
            // Non-IP publishers need no shared slave and always succeed.
            return true;
        }
    }

    /**
     * Method to remove a Publisher rt from a Modbus Slave
     *
     * @param rt the publisher to unregister
     */
    public static void unRegister(ModbusPublisherRT rt){
        if(rt instanceof ModbusIpPublisherRT){
            ModbusIpSlave slaveToRemove = null;
            for(ModbusIpSlave slave : instance.ipSlaves){
                // The search stops at the first slave that releases the publisher; that slave is
                // dropped only once it serves no publishers.
                if(slave.unRegister(rt)){
                    if(slave.getPublisherCount() == 0){
                        slaveToRemove = slave;
                    }
                    break;
                }
            }
            // Removal waits until after the loop so the set is not changed while it is being
            // iterated.
            if(slaveToRemove != null)
                instance.ipSlaves.remove(slaveToRemove);
        }
    }
}
