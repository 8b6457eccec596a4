/*
 * Stores data sources in the dataSources table and reads them back. Every read goes through
 * DataSourceRowMapper, which deserializes the object from the data column and then overwrites its
 * id, xid, name and tags from their own columns, so those columns win over the serialized copy.
 * Saves and deletes raise the audit events after writing. Deletion also clears the source's
 * devices, its points, and the points' detectors and hierarchy rows, all in one transaction.
 */
package com.serotonin.m2m2.db.dao;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

import org.haystack.HDict;
import org.springframework.jdbc.core.RowMapper;

import com.serotonin.m2m2.rt.event.type.AuditEventType;
import com.serotonin.m2m2.vo.dataSource.DataSourceVO;
import com.serotonin.m2m2.vo.hierarchy.HierarchyElement.ElementType;
import com.serotonin.util.SerializationHelper;

/**
 * Data sources: a row with the columns queries need, the whole object serialized in "data", and the runtime's
 * persistent data in "rtdata".
 */
public class DataSourceDao extends BaseDao {
    /**
     * The column order here fixes the indexes DataSourceRowMapper reads: 1 id, 2 xid, 3 name, 4
     * data, 5 tags. dataSourceType and rtdata are not selected.
     */
    private static final String SELECT = "SELECT id, xid, name, data, tags FROM dataSources ";

    DataSourceDao() {
    }

    /**
     * @return the DAO BaseDao built: the same object as BaseDao.dataSourceDao
     */
    public static DataSourceDao getInstance() {
        return dataSourceDao;
    }

    public String generateUniqueXid() {
        return generateUniqueXid("DS_", "dataSources");
    }

    public boolean isXidUnique(String xid, int excludeId) {
        return isXidUnique(xid, excludeId, "dataSources");
    }

    public List<DataSourceVO<?>> getDataSources() {
        // Builds the whole list in memory, sorted by name; all() streams the same rows unsorted
        // instead.
        return query(SELECT + "ORDER BY name", new DataSourceRowMapper());
    }

    public void all(DataSourceCallback cb) {
        // Passes no parameters and no ORDER BY. Each mapped row goes straight to the callback and
        // the row index is dropped, so no list is kept.
        query(SELECT, null, new DataSourceRowMapper(), (ds, index) -> cb.dataSource(ds));
    }

    @SuppressWarnings("unchecked")
    public <T extends DataSourceVO<?>> T getDataSource(int id) {
        // The cast to T is unchecked: asking for the wrong subtype fails with a ClassCastException
        // at the caller's assignment, not here. deleteDataSource treats a null result as no such
        // row.
        return (T) queryForObject(SELECT + "WHERE id=?", new Object[] { id }, new DataSourceRowMapper(), null);
    }

    @SuppressWarnings("unchecked")
    public <T extends DataSourceVO<?>> T getDataSource(String xid) {
        return (T) queryForObject(SELECT + "WHERE xid=?", new Object[] { xid }, new DataSourceRowMapper(), null);
    }

    class DataSourceRowMapper implements RowMapper<DataSourceVO<?>> {
        @Override
        public DataSourceVO<?> mapRow(ResultSet rs, int rowNum) throws SQLException {
            // Deserializes first, since the object's class comes from the stream. The setters
            // after it then replace the serialized id, xid, name and tags with the column values.
            DataSourceVO<?> ds = (DataSourceVO<?>) SerializationHelper.readObjectInContext(rs.getBinaryStream(4));
            ds.setId(rs.getInt(1));
            ds.setXid(rs.getString(2));
            ds.setName(rs.getString(3));
            ds.setUserTagsZinc(rs.getString(5));
            return ds;
        }
    }

    /**
     * Inserts the data source (id -1) or updates it, raising the audit event.
     */
    public void saveDataSource(DataSourceVO<?> vo) {
        if (vo.getId() == -1) {
            // A new source is inserted with its type in dataSourceType and gets the generated key
            // as its id, which the added audit event then carries.
            vo.setId(ejt.doInsert("INSERT INTO dataSources (xid, name, dataSourceType, data, tags) VALUES (?,?,?,?,?)",
                    new Object[] { vo.getXid(), vo.getName(), vo.getDataSourceType(), SerializationHelper.writeObject(vo),
                            vo.getUserTagsZinc() },
                    new int[] { Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.BINARY, Types.VARCHAR }));
            AuditEventType.raiseAddedEvent("DATA_SOURCE", vo);
        } else {
            // Reads the stored copy before the update so the changed audit event can compare old
            // and new. dataSourceType is not rewritten, so an update keeps the type stored at
            // insert.
            DataSourceVO<?> old = getDataSource(vo.getId());
            ejt.update("UPDATE dataSources SET xid=?, name=?, data=?, tags=? WHERE id=?",
                    new Object[] { vo.getXid(), vo.getName(), SerializationHelper.writeObject(vo), vo.getUserTagsZinc(),
                            vo.getId() },
                    new int[] { Types.VARCHAR, Types.VARCHAR, Types.BINARY, Types.VARCHAR, Types.INTEGER });
            AuditEventType.raiseChangedEvent("DATA_SOURCE", old, vo);
        }
    }

    /**
     * Deletes the data source with its devices, their points (with their values and event detectors), and their
     * hierarchy rows.
     */
    public void deleteDataSource(int id) {
        // A missing id returns without deleting anything or raising an event.
        DataSourceVO<?> vo = getDataSource(id);
        if (vo == null)
            return;
        // Rows are removed children first. The detector and hierarchy deletes find their rows
        // through subqueries on dataPoints and devices, so those two tables must be emptied last;
        // otherwise the subqueries would find nothing and the rows would stay.
        getTransactionTemplate().executeWithoutResult(status -> {
            String points = "SELECT id FROM dataPoints WHERE dataSourceId=?";
            String devices = "SELECT id FROM devices WHERE dataSourceId=?";
            // Every statement below has exactly one placeholder, the data source id, so one array
            // serves them all.
            Object[] params = { id };
            // Point values are removed point by point through pointValueDao, before the point rows
            // go.
            for (Integer pointId : ejt.queryForList(points, Integer.class, id))
                pointValueDao.deletePointValues(pointId);
            ejt.update("DELETE FROM pointEventDetectors WHERE dataPointId IN (" + points + ")", params);
            ejt.update("DELETE FROM Hierarchy WHERE elementType='" + ElementType.point + "' AND elementId IN ("
                    + points + ")", params);
            ejt.update("DELETE FROM Hierarchy WHERE elementType='" + ElementType.device + "' AND elementId IN ("
                    + devices + ")", params);
            ejt.update("DELETE FROM Hierarchy WHERE elementType='" + ElementType.dataSource + "' AND elementId=?",
                    params);
            ejt.update("DELETE FROM dataPoints WHERE dataSourceId=?", params);
            ejt.update("DELETE FROM devices WHERE dataSourceId=?", params);
            ejt.update("DELETE FROM dataSources WHERE id=?", params);
        });
        // Raised after the transaction, with the object read before deleting.
        AuditEventType.raiseDeletedEvent("DATA_SOURCE", vo);
    }

    public Object getPersistentData(int id) {
        // Returns null when no row has this id.
        return ejt.query("SELECT rtdata FROM dataSources WHERE id=?", new Object[] { id },
                rs -> rs.next() ? SerializationHelper.readObjectInContext(rs.getBinaryStream(1)) : null);
    }

    public void savePersistentData(int id, Object data) {
        // An unknown id updates no row.
        ejt.update("UPDATE dataSources SET rtdata=? WHERE id=?",
                new Object[] { SerializationHelper.writeObject(data), id }, new int[] { Types.BINARY, Types.INTEGER });
    }

    public void saveUserTags(DataSourceVO<?> vo, HDict tags) {
        // Writes only the tags column, so the serialized data keeps its old tags. The row mapper
        // reads tags from this column, so the new ones win on the next read. No audit event is
        // raised.
        ejt.update("UPDATE dataSources SET tags=? WHERE id=?", new Object[] { tags.toZinc(), vo.getId() });
    }
}
