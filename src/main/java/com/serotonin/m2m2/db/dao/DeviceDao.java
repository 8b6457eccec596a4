/*
 * Reads and writes device rows, each joined with its data source's name, xid and type, and keeps
 * each new device placed under its data source in the hierarchy. Every read goes through
 * DeviceRowMapper, which rebuilds the object from the serialized data column and then overlays the
 * plain column values. save chooses insert or update from the id, and both paths raise audit
 * events. copyDevice runs inside a transaction and combines get, save and the hierarchy DAO to
 * duplicate a device under the original's parent.
 */
package com.serotonin.m2m2.db.dao;

import com.serotonin.m2m2.rt.event.type.AuditEventType;
import com.serotonin.m2m2.vo.dataSource.DeviceVO;
import com.serotonin.m2m2.vo.hierarchy.HierarchyElement;
import com.serotonin.m2m2.vo.hierarchy.HierarchyElement.ElementType;
import com.serotonin.util.SerializationHelper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

import org.haystack.HDict;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;

public class DeviceDao extends BaseDao {
    // Devices

    private static final String SELECT =//
            "SELECT dv.id, dv.xid, dv.dataSourceId, dv.name, dv.enabled, dv.purgeOverride, dv.purgeType, dv.purgePeriod, dv.data, dv.tags, " //
            + "ds.name, ds.xid, ds.dataSourceType " // join fields
            + "FROM devices dv " //
            + "JOIN dataSources ds ON ds.id = dv.dataSourceId ";

    DeviceDao() {
    }

    public String generateUniqueXid() {
        return generateUniqueXid("DV_", "devices");
    }

    public boolean isXidUnique(String xid, int excludeId) {
        return isXidUnique(xid, excludeId, "devices");
    }

    public List<DeviceVO> all() {
        return query(SELECT + "ORDER BY dv.name", new DeviceRowMapper());
    }

    public List<DeviceVO> getForDataSource(int dataSourceId) {
        return query(SELECT + "WHERE dv.dataSourceId=?" + "ORDER BY dv.name", new Object[] { dataSourceId },
                new DeviceRowMapper());
    }

    @SuppressWarnings("unchecked")
    public <T extends DeviceVO> T get(int id) {
        // The cast to T is unchecked, so asking for a subclass the stored device is not fails with
        // a ClassCastException at the caller's assignment, not here.
        return (T) queryForObject(SELECT + "WHERE dv.id=?", new Object[] { id }, new DeviceRowMapper(), null);
    }

    @SuppressWarnings("unchecked")
    public <T extends DeviceVO> T get(String xid) {
        return (T) queryForObject(SELECT + "WHERE dv.xid=?", new Object[] { xid }, new DeviceRowMapper(), null);
    }

    /**
     * Passes every device to the callback without building a list.
     */
    public void all(DeviceCallback cb) {
        // No ORDER BY is added, so rows arrive in database order. One mapper serves every row, and
        // the row number passed is always 0 because the mapper ignores it.
        ejt.query(SELECT, new RowCallbackHandler() {
            DeviceRowMapper rowMapper = new DeviceRowMapper();

            @Override
            public void processRow(ResultSet rs) throws SQLException {
                cb.device(rowMapper.mapRow(rs, 0));
            }
        });
    }

    class DeviceRowMapper implements RowMapper<DeviceVO> {
        @Override
        public DeviceVO mapRow(ResultSet rs, int rowNum) throws SQLException {
            // The blob in column 9 is deserialized first so the concrete DeviceVO subclass is
            // kept. The setters below then overwrite its fields, so the columns win over whatever
            // the blob held.
            DeviceVO dv = (DeviceVO) SerializationHelper.readObjectInContext(rs.getBinaryStream(9));
            dv.setId(rs.getInt(1));
            dv.setXid(rs.getString(2));
            dv.setDataSourceId(rs.getInt(3));
            dv.setName(rs.getString(4));
            dv.setEnabled(charToBool(rs.getString(5)));
            dv.setPurgeOverride(charToBool(rs.getString(6)));
            dv.setPurgeType(rs.getInt(7));
            dv.setPurgePeriod(rs.getInt(8));
            dv.setUserTagsZinc(rs.getString(10));

            // join fields
            dv.setDataSourceName(rs.getString(11));
            dv.setDataSourceXid(rs.getString(12));
            dv.setDataSourceTypeName(rs.getString(13));
            return dv;
        }
    }

    /**
     * Save the device information
     * 
     * @param dv
     */
    public void save(DeviceVO dv) {
        // An id of -1 marks a device that has not been stored yet.
        if (dv.getId() == -1)
            insert(dv);
        else
            update(dv);
    }

    private void insert(DeviceVO dv) {

        // The object is serialized before setId runs, so the stored blob still holds id -1. Reads
        // are unaffected because the mapper replaces the id with the value from column 1.
        dv.setId(ejt.doInsert(
                "INSERT INTO devices (xid, dataSourceId, name, enabled, purgeOverride, purgeType, purgePeriod, data, tags) VALUES (?,?,?,?,?,?,?,?,?)",
                new Object[] { dv.getXid(), dv.getDataSourceId(), dv.getName(), boolToChar(dv.isEnabled()),
                        boolToChar(dv.isPurgeOverride()), dv.getPurgeType(), dv.getPurgePeriod(),
                        SerializationHelper.writeObject(dv), dv.getUserTagsZinc() }, //
                new int[] { Types.VARCHAR, Types.INTEGER, Types.VARCHAR, Types.CHAR, Types.CHAR, Types.INTEGER,
                        Types.INTEGER, Types.BINARY, Types.VARCHAR }));

        // The device is registered under its data source only after the generated id exists.
        hierarchyDao.saveElementContainer(ElementType.device, dv.getId(), ElementType.dataSource, dv.getDataSourceId());

        AuditEventType.raiseAddedEvent("DEVICE", dv);
    }

    private void update(DeviceVO dv) {
        // The old state is read before _update so the changed event can compare the previous row
        // with the new one.
        DeviceVO old = get(dv.getId());
        _update(dv);
        AuditEventType.raiseChangedEvent("DEVICE", old, dv);
    }

    /**
     * Writes the row without raising an audit event. dataSourceId is not in the SET list, so a
     * device keeps its original data source and its hierarchy placement is not touched here.
     */
    public void _update(DeviceVO dv) {
        dv.resetPathTo();
        ejt.update("UPDATE devices SET xid=?, name=?, enabled=?, purgeOverride=?, purgeType=?, purgePeriod=?, data=?, tags=?"
                + "   WHERE id=?", new Object[] { dv.getXid(), dv.getName(), boolToChar(dv.isEnabled()),
                boolToChar(dv.isPurgeOverride()), dv.getPurgeType(), dv.getPurgePeriod(), SerializationHelper.writeObject(dv),
                dv.getUserTagsZinc(),dv.getId() }, //
                new int[] { Types.VARCHAR, Types.VARCHAR, Types.CHAR, Types.CHAR, Types.INTEGER,
                        Types.INTEGER, Types.BINARY, Types.VARCHAR,Types.INTEGER });
        
    }

    /**
     * Delete a device along with its hierarchy entry and everything it contains.
     * 
     * @param deviceId
     */
    public void delete(final int deviceId) {

        // For an unknown id, get finds nothing, so nothing is deleted and no event is raised.
        DeviceVO vo = get(deviceId);

        if (vo != null) {
            // Hierarchy entries under the device go first, then the device row itself.
            hierarchyDao.deleteContainer(ElementType.device, deviceId);
            ejt.update("DELETE FROM devices WHERE id=?", new Object[] { deviceId });
            AuditEventType.raiseDeletedEvent("DEVICE", vo);
        }
    }

    public void saveUserTags(DeviceVO dv, HDict set) {
        // Only the tags column is rewritten; dv supplies just its id. The serialized data column
        // is left as it was.
        ejt.update("UPDATE devices SET tags=? WHERE id=?", new Object[] { set.toZinc(), dv.getId() });
    }

    public DeviceVO copyDevice(final int deviceId) {
        return getTransactionTemplate().execute(new TransactionCallback<DeviceVO>() {
            @Override
            public DeviceVO doInTransaction(TransactionStatus status) {
                // If the id does not exist, the null device fails on the next call, and the
                // runtime exception rolls the transaction back.
                DeviceVO device = get(deviceId);

                // Set the copy's name.
                List<String> names = ejt.queryForList("SELECT name FROM devices WHERE dataSourceId=?",
                        new Object[] { device.getDataSourceId() }, String.class);
                // Only names within the same data source are checked, so the copy's name is unique
                // among its siblings.
                String name = createUniqueName(names, device.getName());

                DeviceVO deviceCopy = device.copy();
                deviceCopy.setId(-1);
                deviceCopy.setXid(generateUniqueXid());
                deviceCopy.setName(name);

                // save inserts because the id is -1, which also links the copy to its data source.
                // The next two lines then replace that link with the original device's own parent.
                save(deviceCopy);
                HierarchyElement parent = hierarchyDao.getParent(ElementType.device, deviceId);
                hierarchyDao.saveElementContainer(deviceCopy, parent);

                return deviceCopy;
            }
        });
    }
}
