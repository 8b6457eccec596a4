/*
 * Scans nodes on a master got from ModbusSerialMasterManager.getMaster for the given port. The
 * scan does not open or close the master itself; it yields the port when done so the manager can
 * close it after its last user.
 */
package com.serotonin.m2m2.modbus.dwr;

import com.serotonin.m2m2.i18n.Translations;
import com.serotonin.m2m2.modbus.rt.ModbusSerialMasterManager;
import com.serotonin.modbus4j.ModbusMaster;

/**
 * A node scan over a serial master from ModbusSerialMasterManager; the port is yielded when the scan ends.
 */
public class ModbusSerialNodeScanListener extends ModbusNodeScanListener {

    public ModbusSerialNodeScanListener(Translations translations, ModbusMaster master, String commPortId) {
        super(translations, master, false, () -> ModbusSerialMasterManager.instance.yieldMaster(commPortId));
    }
}
