/*
 * Stores publishers and their published points and reads them back. Reading a publisher through
 * PUBLISHER_RM deserializes its data column, overwrites the settings from their columns and then
 * runs a second query through POINT_RM to load its points, so every publisher read costs one extra
 * query. savePublisher writes the publisher and synchronises its point rows in one transaction.
 * Deletes go through deletePoint, so each point's hierarchy row goes with it.
 */
package com.serotonin.m2m2.db.dao;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.haystack.HDict;
import org.springframework.jdbc.core.RowMapper;

import com.serotonin.m2m2.module.ModuleRegistry;
import com.serotonin.m2m2.vo.hierarchy.HierarchyElement.ElementType;
import com.serotonin.m2m2.vo.publish.PublishedPointVO;
import com.serotonin.m2m2.vo.publish.PublisherVO;
import com.serotonin.m2m2.vo.tag.EntityType;
import com.serotonin.m2m2.vo.tag.TagUtils;
import com.serotonin.util.SerializationHelper;

/**
 * Publishers: a row with their settings and the whole object serialized in "data". Their points are rows of
 * PublisherEntities (the point serialized in "data"), contained by the publisher in the hierarchy.
 */
public class PublisherDao extends BaseDao {
    /**
     * Column indexes read by PUBLISHER_RM: 1 id, 2 xid, 3 publisherType, 4 data, 5 name, 6
     * enabled, 7 changesOnly, 8 queueWarningSize, 9 queueDiscardSize, 10 sendSnapshot, 11
     * snapshotSendPeriodType, 12 snapshotSendPeriods, 13 tags.
     */
    private static final String SELECT = "SELECT id, xid, publisherType, data, name, enabled, changesOnly, "
            + "queueWarningSize, queueDiscardSize, sendSnapshot, snapshotSendPeriodType, snapshotSendPeriods, tags "
            + "FROM publishers ";
    /**
     * Column indexes read by POINT_RM: 1 id, 2 xid, 3 publisherId, 4 data. The reference column is
     * written but not read.
     */
    private static final String SELECT_POINT = "SELECT id, xid, publisherId, data FROM PublisherEntities ";

    /**
     * Receives the publishers one by one (all).
     */
    public interface PublisherCallback {
        void publisher(PublisherVO<?> pb);
    }

    PublisherDao() {
    }

    public String generateUniqueXid() {
        return generateUniqueXid("PUB_", "publishers");
    }

    public boolean isXidUnique(String xid, int excludeId) {
        return isXidUnique(xid, excludeId, "publishers");
    }

    public List<PublisherVO<?>> getPublishers() {
        // Each publisher in the list triggers its own points query.
        return query(SELECT + "ORDER BY name", PUBLISHER_RM);
    }

    public void all(PublisherCallback cb) {
        // Streams the publishers unsorted to the callback; points are still loaded for each row.
        query(SELECT, null, PUBLISHER_RM, (pb, index) -> cb.publisher(pb));
    }

    @SuppressWarnings("unchecked")
    public <T extends PublisherVO<?>> T getPublisher(int id) {
        // The cast to T is unchecked, so a wrong subtype fails at the caller's assignment.
        return (T) queryForObject(SELECT + "WHERE id=?", new Object[] { id }, PUBLISHER_RM, null);
    }

    @SuppressWarnings("unchecked")
    public <T extends PublisherVO<?>> T getPublisher(String xid) {
        return (T) queryForObject(SELECT + "WHERE xid=?", new Object[] { xid }, PUBLISHER_RM, null);
    }

    final RowMapper<PublisherVO<?>> PUBLISHER_RM = new RowMapper<PublisherVO<?>>() {
        @SuppressWarnings({ "unchecked", "rawtypes" })
        @Override
        public PublisherVO<?> mapRow(ResultSet rs, int rowNum) throws SQLException {
            // Deserialized first. The setters then replace the serialized settings with the column
            // values, so the columns win where both hold a value.
            PublisherVO p = (PublisherVO) SerializationHelper.readObjectInContext(rs.getBinaryStream(4));
            p.setId(rs.getInt(1));
            p.setXid(rs.getString(2));
            // The definition is looked up in the module registry by the stored type name rather
            // than taken from the serialized object.
            p.setDefinition(ModuleRegistry.getPublisherDefinition(rs.getString(3)));
            p.setName(rs.getString(5));
            p.setEnabled(charToBool(rs.getString(6)));
            p.setChangesOnly(charToBool(rs.getString(7)));
            p.setQueueWarningSize(rs.getInt(8));
            p.setQueueDiscardSize(rs.getInt(9));
            p.setSendSnapshot(charToBool(rs.getString(10)));
            p.setSnapshotSendPeriodType(rs.getInt(11));
            p.setSnapshotSendPeriods(rs.getInt(12));
            p.setUserTagsZinc(rs.getString(13));
            // Runs inside the outer query's row mapping, one extra query per publisher. POINT_RM
            // is already set here because all field initializers have run before any mapRow call.
            p.setPoints(query(SELECT_POINT + "WHERE publisherId=? ORDER BY id", new Object[] { p.getId() }, POINT_RM));
            return p;
        }
    };

    final RowMapper<PublishedPointVO> POINT_RM = new RowMapper<PublishedPointVO>() {
        @Override
        public PublishedPointVO mapRow(ResultSet rs, int rowNum) throws SQLException {
            PublishedPointVO p = (PublishedPointVO) SerializationHelper.readObjectInContext(rs.getBinaryStream(4));
            p.setId(rs.getInt(1));
            p.setXid(rs.getString(2));
            p.setPublisherId(rs.getInt(3));
            return p;
        }
    };

    /**
     * Inserts the publisher (id -1) or updates it, with its points: new points (id -1) are inserted and placed in
     * the publisher, the others updated, those no longer in the list deleted.
     */
    public void savePublisher(PublisherVO<?> p) {
        // The publisher row, the point rows and the removal of dropped points commit or fail
        // together.
        getTransactionTemplate().executeWithoutResult(status -> {
            // Values and types end with the id. The update uses all 13, with the id in the WHERE;
            // the insert copies only the first 12 and gets its id from the generated key.
            Object[] values = { p.getXid(), p.getDefinition().getPublisherTypeName(), SerializationHelper.writeObject(p),
                    p.getName(), boolToChar(p.isEnabled()), boolToChar(p.isChangesOnly()), p.getQueueWarningSize(),
                    p.getQueueDiscardSize(), boolToChar(p.isSendSnapshot()), p.getSnapshotSendPeriodType(),
                    p.getSnapshotSendPeriods(), p.getUserTagsZinc(), p.getId() };
            int[] types = { Types.VARCHAR, Types.VARCHAR, Types.BINARY, Types.VARCHAR, Types.CHAR, Types.CHAR,
                    Types.INTEGER, Types.INTEGER, Types.CHAR, Types.INTEGER, Types.INTEGER, Types.VARCHAR, Types.INTEGER };
            if (p.getId() == -1)
                p.setId(ejt.doInsert("INSERT INTO publishers (xid, publisherType, data, name, enabled, changesOnly, "
                        + "queueWarningSize, queueDiscardSize, sendSnapshot, snapshotSendPeriodType, "
                        + "snapshotSendPeriods, tags) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)", Arrays.copyOf(values, 12),
                        Arrays.copyOf(types, 12)));
            else
                ejt.update("UPDATE publishers SET xid=?, publisherType=?, data=?, name=?, enabled=?, changesOnly=?, "
                        + "queueWarningSize=?, queueDiscardSize=?, sendSnapshot=?, snapshotSendPeriodType=?, "
                        + "snapshotSendPeriods=?, tags=? WHERE id=?", values, types);

            List<Integer> ids = new ArrayList<>();
            for (PublishedPointVO point : p.getPoints()) {
                // Each point is tied to this publisher's id, which for a new publisher is known
                // only after the insert above.
                point.setPublisherId(p.getId());
                // A point without an xid gets a random UUID before it is serialized and stored.
                if (StringUtils.isEmpty(point.getXid()))
                    point.setXid(UUID.randomUUID().toString());
                // reference holds the tag id of the point's data point. The last two values,
                // publisherId and id, feed the update's WHERE; the insert keeps only the first
                // four.
                Object[] pointValues = { point.getXid(), TagUtils.getTaggableId(EntityType.point, point.getDataPointId()),
                        SerializationHelper.writeObject(point), p.getId(), point.getId() };
                int[] pointTypes = { Types.VARCHAR, Types.VARCHAR, Types.BINARY, Types.INTEGER, Types.INTEGER };
                if (point.getId() == -1) {
                    point.setId(ejt.doInsert("INSERT INTO PublisherEntities (xid, reference, data, publisherId) "
                            + "VALUES (?,?,?,?)", Arrays.copyOf(pointValues, 4),
                            Arrays.copyOf(pointTypes, 4)));
                    // A point is placed under the publisher in the hierarchy only on insert, after
                    // doInsert has set its id.
                    hierarchyDao.saveElementContainer(point, p);
                } else
                    ejt.update("UPDATE PublisherEntities SET xid=?, reference=?, data=? WHERE publisherId=? AND id=?",
                            pointValues, pointTypes);
                // ids collects every point kept, new or old, for the cleanup below.
                ids.add(point.getId());
            }
            // Any stored point of this publisher that is not in the saved list is deleted with its
            // hierarchy row, so an empty list deletes them all.
            for (Integer id : ejt.queryForList("SELECT id FROM PublisherEntities WHERE publisherId=?", Integer.class,
                    p.getId()))
                if (!ids.contains(id))
                    deletePoint(id);
        });
    }

    /**
     * Deletes the publisher with its points and their hierarchy rows.
     */
    public void deletePublisher(int id) {
        // Points go first, each through deletePoint, then the publisher row, all in one
        // transaction.
        getTransactionTemplate().executeWithoutResult(status -> {
            for (Integer pointId : ejt.queryForList("SELECT id FROM PublisherEntities WHERE publisherId=?",
                    Integer.class, id))
                deletePoint(pointId);
            ejt.update("DELETE FROM publishers WHERE id=?", new Object[] { id });
        });
    }

    public PublishedPointVO getPoint(int id) {
        return queryForObject(SELECT_POINT + "WHERE id=?", new Object[] { id }, POINT_RM, null);
    }

    public PublishedPointVO getPoint(String xid) {
        return queryForObject(SELECT_POINT + "WHERE xid=?", new Object[] { xid }, POINT_RM, null);
    }

    public void deletePoint(int id) {
        // The hierarchy row is removed before the entity row.
        hierarchyDao.deleteElement(ElementType.publisherPoint, id);
        ejt.update("DELETE FROM PublisherEntities WHERE id=?", new Object[] { id });
    }

    public void saveUserTags(PublisherVO<?> p, HDict tags) {
        // Writes only the tags column, so the serialized data keeps the old tags. PUBLISHER_RM
        // reads tags from this column, so the change shows on the next read.
        ejt.update("UPDATE publishers SET tags=? WHERE id=?", new Object[] { tags.toZinc(), p.getId() });
    }
}
