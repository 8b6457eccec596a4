/*
 * Callback that receives devices one at a time as DeviceVO objects.
 */
package com.serotonin.m2m2.db.dao;

import com.serotonin.m2m2.vo.dataSource.DeviceVO;

public interface DeviceCallback {
    void device(DeviceVO device);
}
