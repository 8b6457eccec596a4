/*
 * Loads and saves data points: each row keeps the serialized object plus the columns that queries
 * need, and reading sets those columns and the joined device and data source names on the
 * deserialized object. Event detectors live in their own table and are attached on single-point
 * reads or on request. Saves and deletes run in a transaction through BaseDao's template and then
 * raise an audit event. New points are placed under their device through hierarchyDao, and deletes
 * also remove point values through pointValueDao.
 */
package com.serotonin.m2m2.db.dao;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.haystack.HDict;
import org.springframework.jdbc.core.RowMapper;

import com.serotonin.m2m2.rt.event.type.AuditEventType;
import com.serotonin.m2m2.vo.DataPointVO;
import com.serotonin.m2m2.vo.dataSource.DeviceVO;
import com.serotonin.m2m2.vo.event.PointEventDetectorVO;
import com.serotonin.m2m2.vo.hierarchy.HierarchyElement;
import com.serotonin.m2m2.vo.hierarchy.HierarchyElement.ElementType;
import com.serotonin.util.SerializationHelper;

/**
 * Data points: a row with the columns queries need and the whole object serialized in "data"; their event
 * detectors are rows of pointEventDetectors. A point is contained by its device in the hierarchy.
 */
public class DataPointDao extends BaseDao {
    /**
     * The left joins keep points whose device or data source row is missing, with null names;
     * POINT_RM reads these columns by position, so their order must stay as it is.
     */
    private static final String SELECT = "SELECT dp.id, dp.xid, dp.dataSourceId, dp.deviceId, dp.data, dp.tags, "
            + "dv.name, ds.name FROM dataPoints dp " //
            + "LEFT JOIN devices dv ON dv.id=dp.deviceId " //
            + "LEFT JOIN dataSources ds ON ds.id=dp.dataSourceId ";
    private static final String SELECT_DETECTORS = "SELECT id, xid, alias, detectorType, alarmLevel, lowLimit, "
            + "highLimit, duration, durationType FROM pointEventDetectors WHERE dataPointId=? ORDER BY id";

    /**
     * Package-private: BaseDao.initialize makes the one instance.
     */
    DataPointDao() {
    }

    /**
     * @return the DAO BaseDao built: the same object as BaseDao.dataPointDao
     */
    public static DataPointDao getInstance() {
        return dataPointDao;
    }

    public String generateUniqueXid() {
        return generateUniqueXid("DP_", "dataPoints");
    }

    public boolean isXidUnique(String xid, int excludeId) {
        return isXidUnique(xid, excludeId, "dataPoints");
    }

    @SuppressWarnings("unchecked")
    public <T extends DataPointVO> T getDataPoint(int id) {
        // Returns null when no row matches, and withDetectors passes null through. The cast to T
        // is unchecked, so asking for the wrong subclass fails at the caller.
        return (T) withDetectors(queryForObject(SELECT + "WHERE dp.id=?", new Object[] { id }, POINT_RM, null));
    }

    @SuppressWarnings("unchecked")
    public <T extends DataPointVO> T getDataPoint(String xid) {
        return (T) withDetectors(queryForObject(SELECT + "WHERE dp.xid=?", new Object[] { xid }, POINT_RM, null));
    }

    /**
     * @return all points, sorted by the comparator if one is given
     */
    public List<DataPointVO> getDataPoints(Comparator<DataPointVO> comparator) {
        // Event detectors are not loaded here.
        List<DataPointVO> list = query(SELECT, POINT_RM);
        if (comparator != null)
            list.sort(comparator);
        return list;
    }

    /**
     * @return the points of the data source, sorted by the comparator if one is given
     */
    public List<DataPointVO> getDataPoints(int dataSourceId, Comparator<DataPointVO> comparator,
            boolean includeDetectors) {
        List<DataPointVO> list = query(SELECT + "WHERE dp.dataSourceId=?", new Object[] { dataSourceId }, POINT_RM);
        if (includeDetectors)
            list.forEach(this::withDetectors);
        if (comparator != null)
            list.sort(comparator);
        return list;
    }

    public List<Integer> getPointIds() {
        return ejt.queryForList("SELECT id FROM dataPoints", Integer.class);
    }

    final RowMapper<DataPointVO> POINT_RM = new RowMapper<DataPointVO>() {
        @Override
        public DataPointVO mapRow(ResultSet rs, int rowNum) throws SQLException {
            // The serialized object is read first and the row columns are then set on it, so the
            // columns win over values stored in the blob, such as the -1 id written at insert.
            DataPointVO dp = (DataPointVO) SerializationHelper.readObjectInContext(rs.getBinaryStream(5));
            dp.setId(rs.getInt(1));
            dp.setXid(rs.getString(2));
            dp.setDataSourceId(rs.getInt(3));
            dp.setDeviceId(rs.getInt(4));
            dp.setUserTagsZinc(rs.getString(6));
            dp.setDeviceName(rs.getString(7));
            dp.setDataSourceName(rs.getString(8));
            return dp;
        }
    };

    private DataPointVO withDetectors(DataPointVO dp) {
        if (dp != null)
            dp.setEventDetectors(query(SELECT_DETECTORS, new Object[] { dp.getId() }, (rs, rowNum) -> {
                PointEventDetectorVO d = new PointEventDetectorVO();
                d.setId(rs.getInt(1));
                d.setXid(rs.getString(2));
                d.setAlias(rs.getString(3));
                d.setDetectorType(rs.getInt(4));
                d.setAlarmLevel(rs.getInt(5));
                d.setLowLimit(rs.getDouble(6));
                d.setHighLimit(rs.getDouble(7));
                d.setDuration(rs.getInt(8));
                d.setDurationType(rs.getInt(9));
                d.njbSetDataPoint(dp);
                return d;
            }));
        return dp;
    }

    /**
     * Inserts the point (id -1, placing it in its device) or updates it, with its event detectors; raises the
     * audit event.
     */
    public void saveDataPoint(DataPointVO dp) {
        // old decides between insert and update and feeds the audit event; an id other than -1
        // whose row is gone also leads to an insert, and the point gets a new id.
        DataPointVO old = dp.getId() == -1 ? null : getDataPoint(dp.getId());
        getTransactionTemplate().executeWithoutResult(status -> {
            if (old == null) {
                // The blob is written before the insert gives the point its id, so it holds -1;
                // reads replace it with the id column.
                dp.setId(ejt.doInsert("INSERT INTO dataPoints (xid, dataSourceId, deviceId, data, tags) VALUES (?,?,?,?,?)",
                        new Object[] { dp.getXid(), dp.getDataSourceId(), dp.getDeviceId(),
                                SerializationHelper.writeObject(dp), dp.getUserTagsZinc() },
                        new int[] { Types.VARCHAR, Types.INTEGER, Types.INTEGER, Types.BINARY, Types.VARCHAR }));
                // Only an insert places the point under its device; an update writes xid,
                // deviceId, data and tags and leaves dataSourceId and the hierarchy as they were.
                hierarchyDao.saveElementContainer(ElementType.point, dp.getId(), ElementType.device, dp.getDeviceId());
            } else
                ejt.update("UPDATE dataPoints SET xid=?, deviceId=?, data=?, tags=? WHERE id=?",
                        new Object[] { dp.getXid(), dp.getDeviceId(), SerializationHelper.writeObject(dp),
                                dp.getUserTagsZinc(), dp.getId() },
                        new int[] { Types.VARCHAR, Types.INTEGER, Types.BINARY, Types.VARCHAR, Types.INTEGER });
            // Detectors are saved in the same transaction, so a detector failure also rolls back
            // the point.
            saveDetectors(dp);
        });
        // The audit event is raised only after the transaction commits; a failure above throws
        // before reaching it.
        if (old == null)
            AuditEventType.raiseAddedEvent("DATA_POINT", dp);
        else
            AuditEventType.raiseChangedEvent("DATA_POINT", old, dp);
    }

    /**
     * Inserts the new detectors (id -1), updates the others and deletes those no longer in the list; detectors
     * keep their ids, which their events refer to.
     */
    private void saveDetectors(DataPointVO dp) {
        List<Integer> ids = new ArrayList<>();
        for (PointEventDetectorVO d : dp.getEventDetectors()) {
            // A detector without an xid gets a random UUID.
            if (StringUtils.isEmpty(d.getXid()))
                d.setXid(UUID.randomUUID().toString());
            // One value array serves both statements: the insert takes the first nine values, up
            // to dataPointId, and the update takes all ten, with dataPointId and id in its WHERE,
            // so it only touches this point's detectors.
            Object[] values = { d.getXid(), d.getAlias(), d.getDetectorType(), d.getAlarmLevel(), d.getLowLimit(),
                    d.getHighLimit(), d.getDuration(), d.getDurationType(), dp.getId(), d.getId() };
            if (d.getId() == -1)
                d.setId(ejt.doInsert("INSERT INTO pointEventDetectors (xid, alias, detectorType, alarmLevel, lowLimit, "
                        + "highLimit, duration, durationType, dataPointId) VALUES (?,?,?,?,?,?,?,?,?)",
                        Arrays.copyOf(values, 9)));
            else
                ejt.update("UPDATE pointEventDetectors SET xid=?, alias=?, detectorType=?, alarmLevel=?, lowLimit=?, "
                        + "highLimit=?, duration=?, durationType=? WHERE dataPointId=? AND id=?", values);
            d.njbSetDataPoint(dp);
            ids.add(d.getId());
        }
        // Rows of this point whose ids were not just saved are deleted, so an empty detector list
        // deletes them all.
        for (Integer id : ejt.queryForList("SELECT id FROM pointEventDetectors WHERE dataPointId=?", Integer.class,
                dp.getId()))
            if (!ids.contains(id))
                ejt.update("DELETE FROM pointEventDetectors WHERE id=?", new Object[] { id });
    }

    /**
     * Deletes the point with its event detectors, its hierarchy row and its values.
     */
    public void deleteDataPoint(int id) {
        DataPointVO dp = getDataPoint(id);
        // An unknown id changes nothing and raises no event.
        if (dp == null)
            return;
        // The detectors, the hierarchy row and the point row are deleted together or not at all.
        getTransactionTemplate().executeWithoutResult(status -> {
            ejt.update("DELETE FROM pointEventDetectors WHERE dataPointId=?", new Object[] { id });
            hierarchyDao.deleteElement(ElementType.point, id);
            ejt.update("DELETE FROM dataPoints WHERE id=?", new Object[] { id });
        });
        // Point values are deleted after the commit, outside the transaction.
        pointValueDao.deletePointValues(id);
        AuditEventType.raiseDeletedEvent("DATA_POINT", dp);
    }

    /**
     * Copies the point, with its event detectors, into the device and places the copy under parent.
     * 
     * @return the saved copy
     */
    public DataPointVO copyPoint(int id, int deviceId, HierarchyElement parent) {
        // A fresh read gives a separate object with its detectors; id and deviceId must name
        // existing rows, since both results are used without a null check.
        DataPointVO copy = getDataPoint(id);
        DeviceVO device = deviceDao.get(deviceId);
        copy.setId(-1);
        copy.setXid(generateUniqueXid());
        copy.setDeviceId(deviceId);
        copy.setDataSourceId(device.getDataSourceId());
        copy.setDeviceName(device.getName());
        // Detector ids of -1 and no xid make saveDetectors insert new rows with new UUIDs instead
        // of updating the source point's detectors.
        for (PointEventDetectorVO d : copy.getEventDetectors()) {
            d.setId(-1);
            d.setXid(null);
        }
        // Id -1 makes this an insert, which also places the copy under its device and raises the
        // added audit event.
        saveDataPoint(copy);
        // parent is then passed to hierarchyDao together with the copy.
        if (parent != null)
            hierarchyDao.saveElementContainer(copy, parent);
        return copy;
    }

    public void saveUserTags(DataPointVO dp, HDict tags) {
        // Writes only the tags column; dp, its serialized data and the audit log are unchanged.
        ejt.update("UPDATE dataPoints SET tags=? WHERE id=?", new Object[] { tags.toZinc(), dp.getId() });
    }
}
