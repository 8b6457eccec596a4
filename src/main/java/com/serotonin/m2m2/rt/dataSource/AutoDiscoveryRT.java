package com.serotonin.m2m2.rt.dataSource;

import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.vo.dataSource.AutoDiscoveredDevice;
import com.serotonin.m2m2.vo.dataSource.DeviceVO;
import com.serotonin.m2m2.vo.dataSource.ProductIdentity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Subclasses of this class manage the state of a discovery task.
 * 
 * Discovered devices are kept in a map keyed by their id, so the same device is only added once.
 * 
 * When a device instance is created, it is removed from the discovered list and a VO is created by
 * createDeviceInstance.
 */
abstract public class AutoDiscoveryRT extends EntityRT {
    
    private final int dataSourceId;
    private final DataSourceRT dsrt;
    private final Map<String, AutoDiscoveredDevice> discoveredDevices = new HashMap<String, AutoDiscoveredDevice>();
    private boolean terminated;
    
    public AutoDiscoveryRT(int dataSourceId) {
        this.dataSourceId = dataSourceId;
        // Looked up once when constructed and held in a final field, so it is never looked up
        // again for this task.
        dsrt = Common.runtimeManager.getRunningDataSource(dataSourceId);
    }
    
    public int getDataSourceId() {
        return dataSourceId;
    }
    
    public DataSourceRT getDataSourceRT() {
        return dsrt;
    }
    
    /**
     * Starts a search on demand. Does nothing by default.
     */
    public void demandSearch() {
    }

    abstract public boolean isSearching();

    abstract public void cancelSearch();

    public List<AutoDiscoveredDevice> getDiscoveredDevices() {
        List<AutoDiscoveredDevice> devs;
        synchronized (discoveredDevices) {
            // The copy is taken under the lock so that sorting, and whatever the caller does with
            // the list, never holds the lock or changes the map.
            devs = new ArrayList<AutoDiscoveredDevice>(discoveredDevices.values());
        }
        // Sorts by the natural order of AutoDiscoveredDevice.
        Collections.sort(devs);
        return devs;
    }
    
    /**
     * Lets a subclass skip work for an id it has already seen.
     */
    protected boolean hasDiscovered(String id) {
        synchronized (discoveredDevices) {
            return discoveredDevices.containsKey(id);
        }
    }
    
    protected void addDiscoveredDevice(AutoDiscoveredDevice dev) {
        synchronized (discoveredDevices) {
            // The first device reported for an id is kept, and later reports with the same id are
            // dropped rather than replacing it.
            if (!discoveredDevices.containsKey(dev.getId()))
                discoveredDevices.put(dev.getId(), dev);
        }
    }
    
    protected AutoDiscoveredDevice removeDiscoveredDevice(String id) {
        synchronized (discoveredDevices) {
            return discoveredDevices.remove(id);
        }
    }
    
    /**
     * Removes the discovered device and creates a VO for it, or returns null if no such device was discovered.
     */
    public final DeviceVO createDeviceInstance(String id, String productId) {
        // Removing before creating means a second call with the same id returns null, so each
        // discovered device yields at most one VO.
        AutoDiscoveredDevice discoDev = removeDiscoveredDevice(id);
        if (discoDev == null)
            return null;
        
        ProductIdentity identity = discoDev.getIdentity(productId);
        return createDeviceInstance(discoDev, identity);
    }

    protected abstract DeviceVO createDeviceInstance(AutoDiscoveredDevice dev, ProductIdentity identity);

    @Override
    public void terminate() {
        super.terminate();
        // Set only after the superclass has terminated.
        terminated = true;
    }

    public boolean isTerminated() {
        return terminated;
    }
}
