/*
 * Runtime state for one device: it holds the DeviceVO, the owning DataSourceRT and the device's
 * DataPointRT list, and locks that list for every change and copy. getVo and getDataSource cast to
 * whatever type the caller asks for, without a check.
 */
package com.serotonin.m2m2.rt.dataSource;

import com.serotonin.m2m2.rt.dataImage.DataPointRT;
import com.serotonin.m2m2.vo.dataSource.DeviceVO;

import java.util.ArrayList;
import java.util.List;

/**
 * Base runtime for a device; holds its data points.
 */
public class DeviceRT extends EntityRT {
    private final DeviceVO vo;
    private final DataSourceRT dataSource;
    /**
     * Guarded by synchronizing on this list.
     */
    protected List<DataPointRT> points = new ArrayList<DataPointRT>();
    
    public DeviceRT(DeviceVO vo, DataSourceRT dataSource) {
        this.vo = vo;
        this.dataSource = dataSource;
    }
    
    @SuppressWarnings("unchecked")
    public <T extends DeviceVO> T getVo() {
        return (T)vo;
    }
    @SuppressWarnings("unchecked")
    public <T extends DataSourceRT> T getDataSource() {
        return (T)dataSource;
    }
    public int getId() {
        return vo.getId();
    }

    public void addDataPoint(DataPointRT point) {
        synchronized (points) {
            points.add(point);
        }
    }

    public void removeDataPoint(DataPointRT point) {
        synchronized (points) {
            points.remove(point);
        }
    }
    
    /**
     * Returns a snapshot, so later adds or removes don't show up in it.
     */
    public List<DataPointRT> copyPoints() {
        synchronized (points) {
            return new ArrayList<DataPointRT>(points);
        }
    }
    
    /**
     * Appends instead of replacing, so DataSourceRT.allPoints can gather several devices into one
     * list.
     */
    public void copyPoints(List<DataPointRT> copyTo) {
        synchronized (points) {
            copyTo.addAll(this.points);
        }
    }
}
