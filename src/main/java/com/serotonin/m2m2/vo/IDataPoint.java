/*
 * Exposes a point's identity, owning data source and permission strings, nothing of its value.
 */
package com.serotonin.m2m2.vo;

/**
 * What permission checks need to know of a data point.
 */
public interface IDataPoint {
    int getId();

    String getXid();

    String getName();

    int getDataSourceId();

    String getReadPermission();

    String getSetPermission();
}
