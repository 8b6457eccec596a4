/*
 * Runtime state for one data source: it wraps the DataSourceVO, keeps the DeviceRT children in a
 * list that every method here guards by locking the list itself, and stores persistent data
 * through the data source DAO keyed by the VO id. Point writes and forced reads do nothing by
 * default. The four-argument setPointValue forwards to the two-argument one, so a subclass that
 * overrides only the shorter form handles both.
 */
package com.serotonin.m2m2.rt.dataSource;

import com.serotonin.callback.VoidCallback;
import com.serotonin.m2m2.db.dao.BaseDao;
import com.serotonin.m2m2.rt.dataImage.DataPointRT;
import com.serotonin.m2m2.rt.dataImage.PointValueTime;
import com.serotonin.m2m2.vo.dataSource.DataSourceVO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Realtime state for the {@link DataSourceVO}. Includes some base functionality to save and manage device list.
 */
abstract public class DataSourceRT extends EntityRT {
    public static final String ATTR_UNRELIABLE_KEY = "UNRELIABLE";
    
    private final DataSourceVO<?> vo;
    /**
     * Guarded by synchronizing on this list; subclasses that touch it directly should lock it the
     * same way.
     */
    protected List<DeviceRT> devices = new ArrayList<DeviceRT>();
    
    public DataSourceRT(DataSourceVO<?> vo) {
        this.vo = vo;
    }
    
    public int getId() {
        return vo.getId();
    }

    public String getName() {
        return vo.getName();
    }
    
    public DataSourceVO<?> getVo() {
        return vo;
    }
    
    /**
     * Return any information persisted across restarts of the VM.
     */
    public Object getPersistentData() {
        return BaseDao.dataSourceDao.getPersistentData(vo.getId());
    }

    /**
     * Save information to be persisted across restarts of the VM.
     */
    protected void setPersistentData(Object persistentData) {
        BaseDao.dataSourceDao.savePersistentData(vo.getId(), persistentData);
    }

    public void addDevice(DeviceRT device) {
        synchronized (devices) {
            devices.add(device);
        }
    }
    
    public void removeDevice(DeviceRT device) {
        synchronized (devices) {
            devices.remove(device);
        }
    }
    
    /**
     * Linear scan returning the first device with a matching id, or null. The cast is unchecked,
     * so asking for the wrong subtype fails with a ClassCastException at the caller's assignment.
     */
    @SuppressWarnings("unchecked")
    protected <T extends DeviceRT> T findDevice(int deviceId) {
        synchronized (devices) {
            for (DeviceRT device : devices) {
                if (device.getId() == deviceId)
                    return (T)device;
            }
        }
        return null;
    }
    
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public <T extends DeviceRT> List<T> copyDeviceList() {
        // The size read outside the lock only sets the initial capacity; the copy itself is taken
        // under the lock, so a concurrent add costs at most a resize.
        List<T> copy = new ArrayList<T>(devices.size());
        synchronized (devices) {
            copy.addAll((Collection<? extends T>) (Collection) devices);
        }
        return copy;
    }

    /**
     * Locks the device list, then each device's point list in turn, appending every point into one
     * new list.
     */
    protected List<DataPointRT> allPoints() {
        List<DataPointRT> dataPoints = new ArrayList<DataPointRT>();
        synchronized (devices) {
            for (DeviceRT d : devices)
                d.copyPoints(dataPoints);
        }
        return dataPoints;
    }

    //
    //
    // Point values
    //
    public void setPointValue(DataPointRT dataPoint, PointValueTime valueTime, int priority, boolean relinquish) {
        // Priority and relinquish are dropped here.
        setPointValue(dataPoint, valueTime);
    }

    public void setPointValue(DataPointRT dataPoint, PointValueTime valueTime) {
        // no op
    }
    
    /**
     * Completes at once without reading anything; a null callback is accepted.
     */
    public void forcePointRead(DataPointRT dataPoint, VoidCallback callback) {
        if (callback != null) {
            callback.done();
        }
    }
}
