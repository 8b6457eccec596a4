/*
 * Keeps point value history in two SQL tables and reads it back as PointValueTime objects.
 * savePointValueSync splits a value into a number row in pointValues and, when there is text or a
 * source message, an annotation row keyed by that value's id. The row mapper PVT_RM joins the two
 * tables back with a LEFT JOIN and rebuilds the typed value. Every getter shares SELECT and
 * PVT_RM, so its column order is fixed. Deletes remove annotations before values, because the
 * annotation deletes find their rows through pointValues.
 */
package com.serotonin.m2m2.db.dao;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.RowMapper;

import com.serotonin.db.MappedRowCallback;
import com.serotonin.m2m2.DataTypes;
import com.serotonin.m2m2.i18n.TranslatableMessage;
import com.serotonin.m2m2.i18n.TranslatableMessageParseException;
import com.serotonin.m2m2.rt.dataImage.AnnotatedPointValueTime;
import com.serotonin.m2m2.rt.dataImage.IdPointValueTime;
import com.serotonin.m2m2.rt.dataImage.PointValueTime;
import com.serotonin.m2m2.rt.dataImage.SetPointSource;
import com.serotonin.m2m2.rt.dataImage.types.AlphanumericValue;
import com.serotonin.m2m2.rt.dataImage.types.BinaryValue;
import com.serotonin.m2m2.rt.dataImage.types.DataValue;
import com.serotonin.m2m2.rt.dataImage.types.ImageValue;
import com.serotonin.m2m2.rt.dataImage.types.MultistateValue;
import com.serotonin.m2m2.rt.dataImage.types.NumericValue;
import com.serotonin.m2m2.vo.pair.LongPair;

/**
 * Point values in the SQL tables: pointValues holds the number (binary 0/1, multistate, numeric, image id),
 * pointValueAnnotations the text of alphanumeric values (up to 128 characters in textPointValueShort, longer in
 * textPointValueLong), the image type and the set-point source's message. Times run from inclusive to exclusive.
 * The upgrades read the old history from here; the running program keeps point values in the NoSQL store.
 */
public class PointValueDaoSql extends BaseDao implements PointValueDao {
    /**
     * Column indexes used by PVT_RM: 1 dataPointId, 2 dataType, 3 pointValue, 4 ts, 5 short text,
     * 6 long text, 7 source message. The LEFT JOIN keeps values with no annotation row, whose last
     * three columns are then NULL.
     */
    private static final String SELECT = "SELECT pv.dataPointId, pv.dataType, pv.pointValue, pv.ts, "
            + "pva.textPointValueShort, pva.textPointValueLong, pva.sourceMessage FROM pointValues pv "
            + "LEFT JOIN pointValueAnnotations pva ON pva.pointValueId=pv.id ";
    /**
     * Opens a subquery that each delete closes with its own condition and ')'. It must run before
     * the matching pointValues delete, which would remove the ids it looks for.
     */
    private static final String ANNOTATIONS_OF = "DELETE FROM pointValueAnnotations WHERE pointValueId IN "
            + "(SELECT id FROM pointValues WHERE ";

    public PointValueDaoSql() {
    }

    @Override
    public PointValueTime savePointValueSync(int dataPointId, PointValueTime pvt, SetPointSource source) {
        // A set-point source turns the value into an annotated one carrying the source's message;
        // this new object is what gets stored and returned.
        if (source != null)
            pvt = new AnnotatedPointValueTime(pvt.getValue(), pvt.getTime(), source.getSetPointSourceMessage());
        DataValue value = pvt.getValue();
        // number stays 0 for alphanumeric values, whose content goes only to the annotation text.
        double number = 0;
        String text = null;
        switch (value.getDataType()) {
            case DataTypes.BINARY:
                // Binary true is stored as 1 and false as 0; PVT_RM reads back only exactly 1 as
                // true.
                number = value.getBooleanValue() ? 1 : 0;
                break;
            case DataTypes.MULTISTATE:
                number = value.getIntegerValue();
                break;
            case DataTypes.NUMERIC:
                number = value.getDoubleValue();
                break;
            case DataTypes.ALPHANUMERIC:
                text = value.getStringValue();
                break;
            case DataTypes.IMAGE:
                // An image stores its object value, a Long, as the number, which getFiledataIds
                // reads back. Its type goes to the annotation as decimal text.
                number = (Long) value.getObjectValue();
                text = Integer.toString(((ImageValue) value).getType());
                break;
        }
        // The generated id links the annotation row below to this value.
        long id = ejt.doInsert("INSERT INTO pointValues (dataPointId, dataType, pointValue, ts) VALUES (?,?,?,?)",
                new Object[] { dataPointId, value.getDataType(), number, pvt.getTime() });
        TranslatableMessage sourceMessage = pvt instanceof AnnotatedPointValueTime
                ? ((AnnotatedPointValueTime) pvt).getSourceMessage() : null;
        if (text != null || sourceMessage != null) {
            // Text of up to 128 characters goes to textPointValueShort and longer text to
            // textPointValueLong, never both: 128 characters go to short, 129 to long. A source
            // message without text counts as short and leaves both text columns NULL.
            boolean shortText = text == null || text.length() <= 128;
            ejt.update("INSERT INTO pointValueAnnotations (pointValueId, textPointValueShort, textPointValueLong, "
                    + "sourceMessage) VALUES (?,?,?,?)", new Object[] { id, shortText ? text : null,
                            shortText ? null : text, sourceMessage == null ? null : sourceMessage.serialize() });
        }
        return pvt;
    }

    @Override
    public void savePointValueAsync(int dataPointId, PointValueTime pointValue, SetPointSource source) {
        // Writes at once on the calling thread; there is no queue.
        savePointValueSync(dataPointId, pointValue, source);
    }

    final RowMapper<PointValueTime> PVT_RM = new RowMapper<PointValueTime>() {
        @Override
        public PointValueTime mapRow(ResultSet rs, int rowNum) throws SQLException {
            DataValue value;
            // Takes the short text, or the long text when the short one is NULL. Both are NULL for
            // rows with no annotation.
            String text = StringUtils.defaultString(rs.getString(5), rs.getString(6));
            switch (rs.getInt(2)) {
                case DataTypes.BINARY:
                    // Only exactly 1 reads as true; any other stored number reads as false.
                    value = new BinaryValue(rs.getDouble(3) == 1);
                    break;
                case DataTypes.MULTISTATE:
                    value = new MultistateValue(rs.getInt(3));
                    break;
                case DataTypes.NUMERIC:
                    value = new NumericValue(rs.getDouble(3));
                    break;
                case DataTypes.ALPHANUMERIC:
                    value = new AlphanumericValue(text);
                    break;
                case DataTypes.IMAGE:
                    // An image with no annotation row gets type 0. Type text that is not an
                    // integer throws NumberFormatException.
                    value = new ImageValue(rs.getLong(3), text == null ? 0 : Integer.parseInt(text));
                    break;
                default:
                    // A dataType outside the five cases fails the whole query rather than skipping
                    // the row.
                    throw new SQLException("Unknown data type " + rs.getInt(2));
            }
            long time = rs.getLong(4);
            String source = rs.getString(7);
            // No source message gives a plain value. Otherwise the message is parsed, and a parse
            // failure is rethrown as SQLException, which ends the query.
            if (source == null)
                return new PointValueTime(value, time);
            try {
                return new AnnotatedPointValueTime(value, time, TranslatableMessage.deserialize(source));
            } catch (TranslatableMessageParseException e) {
                throw new SQLException(e);
            }
        }
    };

    //
    // Getters
    //
    @Override
    public List<PointValueTime> getPointValues(int dataPointId, long since) {
        // since is inclusive, so a value at exactly since is returned; values come oldest first.
        return query(SELECT + "WHERE pv.dataPointId=? AND pv.ts>=? ORDER BY pv.ts", new Object[] { dataPointId, since },
                PVT_RM);
    }

    @Override
    public List<PointValueTime> getPointValuesBetween(int dataPointId, long from, long to) {
        // from is inclusive and to is exclusive: with from=100 and to=200, values at 100 and 199
        // are returned and one at 200 is not.
        return query(SELECT + "WHERE pv.dataPointId=? AND pv.ts>=? AND pv.ts<? ORDER BY pv.ts",
                new Object[] { dataPointId, from, to }, PVT_RM);
    }

    @Override
    public List<PointValueTime> getLatestPointValues(int dataPointId, int limit) {
        // Long.MAX_VALUE as the exclusive bound takes in every stored time below it.
        return getLatestPointValues(dataPointId, limit, Long.MAX_VALUE);
    }

    @Override
    public List<PointValueTime> getLatestPointValues(int dataPointId, int limit, long before) {
        // A zero or negative limit returns an empty list without querying.
        if (limit <= 0)
            return Collections.emptyList();
        // Returns at most limit values, newest first, all strictly before the bound.
        return query(SELECT + "WHERE pv.dataPointId=? AND pv.ts<? ORDER BY pv.ts DESC LIMIT ?",
                new Object[] { dataPointId, before, limit }, PVT_RM);
    }

    @Override
    public PointValueTime getLatestPointValue(int dataPointId) {
        return first(getLatestPointValues(dataPointId, 1));
    }

    @Override
    public PointValueTime getPointValueBefore(int dataPointId, long time) {
        // Takes the value strictly before time; a value at exactly time is not returned.
        return first(getLatestPointValues(dataPointId, 1, time));
    }

    @Override
    public PointValueTime getPointValueAfter(int dataPointId, long time) {
        // Takes the earliest value strictly after time.
        return first(query(SELECT + "WHERE pv.dataPointId=? AND pv.ts>? ORDER BY pv.ts LIMIT 1",
                new Object[] { dataPointId, time }, PVT_RM));
    }

    @Override
    public PointValueTime getPointValueAt(int dataPointId, long time) {
        // Several values at the same time resolve to the one with the lowest id.
        return first(query(SELECT + "WHERE pv.dataPointId=? AND pv.ts=? ORDER BY pv.id LIMIT 1",
                new Object[] { dataPointId, time }, PVT_RM));
    }

    private static PointValueTime first(List<PointValueTime> list) {
        // null when the query returned no rows.
        return list.isEmpty() ? null : list.get(0);
    }

    @Override
    public void getPointValuesBetween(int dataPointId, long from, long to, MappedRowCallback<PointValueTime> callback) {
        // Same bounds as the list version, but each row goes to the callback as it is read, so no
        // list is built.
        query(SELECT + "WHERE pv.dataPointId=? AND pv.ts>=? AND pv.ts<? ORDER BY pv.ts",
                new Object[] { dataPointId, from, to }, PVT_RM, callback);
    }

    @Override
    public void getPointValuesBetween(List<Integer> dataPointIds, long from, long to,
            MappedRowCallback<IdPointValueTime> callback) {
        // An empty id list returns at once, since IN () with no placeholders is not valid SQL.
        if (dataPointIds.isEmpty())
            return;
        // Parameters follow the placeholders: first one per id, then from and to. For example, ids
        // [3, 7] give IN (?,?) with the parameters 3, 7, from, to.
        List<Object> params = new ArrayList<>(dataPointIds);
        params.add(from);
        params.add(to);
        query(SELECT + "WHERE pv.dataPointId IN (" + ids(dataPointIds) + ") AND pv.ts>=? AND pv.ts<? ORDER BY pv.ts",
                params.toArray(), (rs, rowNum) -> {
                    // Reuses PVT_RM for the value and time and adds the point id from column 1.
                    PointValueTime pvt = PVT_RM.mapRow(rs, rowNum);
                    return new IdPointValueTime(rs.getInt(1), pvt.getValue(), pvt.getTime());
                }, callback);
    }

    /**
     * @return one '?' for each id
     */
    private static String ids(List<Integer> dataPointIds) {
        // For example, three ids give ?,?,? as the placeholder list.
        return StringUtils.repeat("?", ",", dataPointIds.size());
    }

    //
    // Delete methods
    //
    @Override
    public long deletePointValuesBefore(int dataPointId, long time) {
        Object[] params = { dataPointId, time };
        ejt.update(ANNOTATIONS_OF + "dataPointId=? AND ts<?)", params);
        // Returns the number of pointValues rows deleted; annotation rows are not counted.
        return ejt.update("DELETE FROM pointValues WHERE dataPointId=? AND ts<?", params);
    }

    @Override
    public long deletePointValues(int dataPointId) {
        Object[] params = { dataPointId };
        ejt.update(ANNOTATIONS_OF + "dataPointId=?)", params);
        return ejt.update("DELETE FROM pointValues WHERE dataPointId=?", params);
    }

    @Override
    public long deleteAllPointData() {
        // Annotations first, as in the other deletes.
        ejt.update("DELETE FROM pointValueAnnotations");
        return ejt.update("DELETE FROM pointValues");
    }

    /**
     * Deletes the values of points that no longer exist; the argument is not used (as in the NoSQL store's DAO).
     */
    @Override
    public long deleteOrphanedPointValues(int dataPointId) {
        // A point whose row in dataPoints is gone counts as an orphan. The same condition is
        // pasted into both deletes so they select the same values.
        String orphans = "dataPointId NOT IN (SELECT id FROM dataPoints)";
        ejt.update(ANNOTATIONS_OF + orphans + ")");
        return ejt.update("DELETE FROM pointValues WHERE " + orphans);
    }

    @Override
    public void deleteOrphanedPointValueAnnotations() {
        // Catches annotations whose value rows were deleted without them.
        ejt.update("DELETE FROM pointValueAnnotations WHERE pointValueId NOT IN (SELECT id FROM pointValues)");
    }

    //
    // Utility methods
    //
    @Override
    public long dateRangeCount(int dataPointId, long from, long to) {
        // Same bounds as getPointValuesBetween: from inclusive, to exclusive.
        return ejt.queryForInt("SELECT COUNT(*) FROM pointValues WHERE dataPointId=? AND ts>=? AND ts<?",
                new Object[] { dataPointId, from, to });
    }

    @Override
    public long getInceptionDate(int dataPointId) {
        // -1 when the point has no values.
        return getStartTime(Collections.singletonList(dataPointId));
    }

    @Override
    public long getStartTime(List<Integer> dataPointIds) {
        LongPair range = getStartAndEndTime(dataPointIds);
        // -1 when none of the points has any values.
        return range == null ? -1 : range.getL1();
    }

    @Override
    public long getEndTime(List<Integer> dataPointIds) {
        LongPair range = getStartAndEndTime(dataPointIds);
        return range == null ? -1 : range.getL2();
    }

    /**
     * @return the times of the first and the last value of the points, or null when they have none
     */
    @Override
    public LongPair getStartAndEndTime(List<Integer> dataPointIds) {
        if (dataPointIds.isEmpty())
            return null;
        // One query yields both bounds over all the given points together, not per point.
        return ejt.query("SELECT MIN(ts), MAX(ts) FROM pointValues WHERE dataPointId IN (" + ids(dataPointIds) + ")",
                dataPointIds.toArray(), rs -> {
                    // An aggregate query always returns one row, so next() is not checked. With no
                    // matching values MIN is NULL, and wasNull reports it.
                    rs.next();
                    long start = rs.getLong(1);
                    return rs.wasNull() ? null : new LongPair(start, rs.getLong(2));
                });
    }

    /**
     * @return the ids of the point's image values
     */
    @Override
    public List<Long> getFiledataIds(int dataPointId) {
        // Relies on savePointValueSync storing an image's object value in pointValue.
        return ejt.queryForList("SELECT pointValue FROM pointValues WHERE dataPointId=? AND dataType=?", Long.class,
                dataPointId, DataTypes.IMAGE);
    }
}
