/*
 * Exposes a running Modbus node scan as a temporary REST resource. Each model request takes a
 * fresh snapshot of the listener's nodes found, message, progress and finished flag, together with
 * the resource id and expiration. cancelScan passes a stop request on to the same listener.
 */
package com.serotonin.m2m2.web.mvc.rest.v1;

import com.serotonin.m2m2.modbus.dwr.ModbusNodeScanListener;
import com.serotonin.m2m2.web.mvc.rest.v1.beans.ModbusScanResultModel;
import com.serotonin.m2m2.web.mvc.rest.v1.model.MangoRestTemporaryResourceModel;
import com.serotonin.m2m2.web.mvc.rest.v1.util.MangoRestTemporaryResource;

public class ModbusNodeScanListenerTemporaryResource extends MangoRestTemporaryResource{

    private ModbusNodeScanListener listener;
    
    public ModbusNodeScanListenerTemporaryResource(String id, ModbusNodeScanListener listener) {
        super(id);
        this.listener = listener;
    }
    
    @Override
    protected ModbusScanResultModel createModel() {
        // The listener is queried anew on every call, so repeated polls show the scan's state at
        // that moment rather than a cached result.
        return new ModbusScanResultModel(this.resourceId, 
                this.expiration.getTime(),
                listener.getNodesFound(), 
                listener.getMessage(), 
                listener.getProgress(), 
                listener.isFinished());
    }

    public void cancelScan() {
        this.listener.cancel();
    }
}
