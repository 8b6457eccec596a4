/*
 * Link between a publisher and one data point, serving as a node in the hierarchy. The name is
 * never stored; getName looks up the data point each time it is called. The hierarchy path is
 * loaded lazily from the DAO, cached in a transient field and dropped by resetPathTo, so a
 * deserialized copy loads it again.
 */
package com.serotonin.m2m2.vo.publish;

import java.io.Serializable;

import com.serotonin.m2m2.vo.hierarchy.HierarchyElement;
import com.serotonin.m2m2.vo.hierarchy.SimpleElement;

import java.util.List;

import com.serotonin.m2m2.db.dao.BaseDao;

/**
 * A data point that a publisher publishes; publishers with settings per point subclass it.
 */
public class PublishedPointVO implements HierarchyElement, Serializable {
    private static final long serialVersionUID = 1L;

    private int id = -1;
    private String xid;
    private int publisherId;
    private int dataPointId;
    /**
     * Transient cache: it is not serialized and is null after deserialization or a reset.
     */
    private transient List<SimpleElement> pathTo;

    @Override
    public ElementType getElementType() {
        return ElementType.publisherPoint;
    }

    @Override
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    @Override
    public String getXid() {
        return xid;
    }

    public void setXid(String xid) {
        this.xid = xid;
    }

    /**
     * @return the published point's name: that of its data point
     */
    @Override
    public String getName() {
        // Goes to the DAO on every call, so a rename of the data point shows at once; a missing
        // point gives a null name.
        com.serotonin.m2m2.vo.DataPointVO dp = BaseDao.dataPointDao.getDataPoint(dataPointId);
        return dp == null ? null : dp.getName();
    }

    public int getPublisherId() {
        return publisherId;
    }

    public void setPublisherId(int publisherId) {
        this.publisherId = publisherId;
    }

    public int getDataPointId() {
        return dataPointId;
    }

    public void setDataPointId(int dataPointId) {
        this.dataPointId = dataPointId;
    }

    @Override
    public List<SimpleElement> pathTo() {
        // Loads the path only when nothing is cached; resetPathTo forces the next call to load it
        // again.
        if (pathTo == null)
            pathTo = BaseDao.hierarchyDao.getPathTo(this);
        return pathTo;
    }

    @Override
    public void resetPathTo() {
        pathTo = null;
    }
}
