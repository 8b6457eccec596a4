/*
 * The read-only view of a running point that scripts get: present value, data type and command
 * priorities.
 */
package com.serotonin.m2m2.rt.dataImage;

import java.util.List;

/**
 * A running point as scripts see it.
 */
public interface IDataPointValueSource {
    PointValueTime getPointValue();

    int getDataTypeId();

    List<PointCommandBean> getPriorities();
}
