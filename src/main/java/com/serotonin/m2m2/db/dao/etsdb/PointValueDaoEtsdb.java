/*
 * Stores and reads point values in an etsdb time-series database, using one series per data point
 * whose id is the letter p followed by the point id. Writes go through savePointValueImpl. Reads
 * funnel into db.query, which either collects samples into a ListPointValueTimeCallback or
 * forwards them to a caller's row callback, and both paths skip null samples. The Database
 * instance is taken from the proxy once at construction and shared by all later writes and
 * queries. Deletions purge or drop whole series and report -1 instead of a row count.
 */
package com.serotonin.m2m2.db.dao.etsdb;

import com.serotonin.db.MappedRowCallback;
import com.serotonin.m2m2.db.EtsdbProxy;
import com.serotonin.m2m2.db.dao.BaseDao;
import com.serotonin.m2m2.db.dao.PointValueDao;
import com.serotonin.m2m2.rt.dataImage.AnnotatedPointValueTime;
import com.serotonin.m2m2.rt.dataImage.IdPointValueTime;
import com.serotonin.m2m2.rt.dataImage.PointValueTime;
import com.serotonin.m2m2.rt.dataImage.SetPointSource;
import com.serotonin.m2m2.vo.pair.LongPair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.etsdb.Database;
import org.etsdb.QueryCallback;
import org.etsdb.TimeRange;

public class PointValueDaoEtsdb implements PointValueDao {
    /**
     * Every series this class creates starts with this prefix, and getPointId assumes the prefix
     * is exactly one character long.
     */
    private static final String POINT_PREFIX = "p";

    private final Database<PointValueTime> db;

    public PointValueDaoEtsdb(EtsdbProxy proxy) {
        db = proxy.getDb();
    }

    @Override
    public PointValueTime savePointValueSync(int pointId, PointValueTime pvt, SetPointSource source) {
        return savePointValueImpl(pointId, pvt, source);
    }

    @Override
    public void savePointValueAsync(int pointId, PointValueTime pvt, SetPointSource source)  {
        // Writes at once through the same path as the sync variant and discards the stored value
        // it returns.
        savePointValueImpl(pointId, pvt, source);
    }

    /**
     * A non-null source replaces the value with an AnnotatedPointValueTime carrying the source's
     * message, so the annotation is serialized with it and the returned object is the one written.
     * For point 42 the sample goes into series "p42" at the value's own timestamp.
     */
    PointValueTime savePointValueImpl(int pointId, PointValueTime pvt, SetPointSource source) {
        if (source != null)
            pvt = new AnnotatedPointValueTime(pvt.getValue(), pvt.getTime(), source.getSetPointSourceMessage());

        db.write(getSeriesId(pointId), pvt.getTime(), pvt);
        return pvt;
    }

    @Override
    public List<PointValueTime> getPointValues(int pointId, long since) {
        // Long.MAX_VALUE serves as an open upper bound.
        return getPointValuesBetween(pointId, since, Long.MAX_VALUE);
    }

    @Override
    public List<PointValueTime> getPointValuesBetween(int pointId, long from, long to) {
        ListPointValueTimeCallback cb = new ListPointValueTimeCallback();
        db.query(getSeriesId(pointId), from, to, cb);
        // The list holds only non-null samples, in the order the database delivered them.
        return cb.pvts;
    }

    @Override
    public List<PointValueTime> getLatestPointValues(int pointId, int limit) {
        // A zero limit returns an immutable empty list without touching the database.
        if (limit == 0)
            return Collections.emptyList();
        return getLatestPointValues(pointId, limit, Long.MAX_VALUE);
    }

    @Override
    public List<PointValueTime> getLatestPointValues(int pointId, int limit, long before) {
        // Searches from Long.MIN_VALUE up to before, passing limit and reverse=true through to the
        // database query.
        return pointValues(pointId, Long.MIN_VALUE, before, limit, true);
    }

    @Override
    public PointValueTime getLatestPointValue(int pointId) {
        // Spans the whole time axis and keeps the first sample the reverse query yields, or
        // returns null when the series is empty.
        return pointValue(pointId, Long.MIN_VALUE, Long.MAX_VALUE, true);
    }

    @Override
    public PointValueTime getPointValueBefore(int pointId, long time) {
        return pointValue(pointId, Long.MIN_VALUE, time, true);
    }

    @Override
    public PointValueTime getPointValueAfter(int pointId, long time) {
        // Starting at time + 1 keeps a sample stamped exactly at time out of the search.
        return pointValue(pointId, time + 1, Long.MAX_VALUE, false);
    }

    @Override
    public PointValueTime getPointValueAt(int pointId, long time) {
        // Looks only at the window from time to time + 1 and returns the first sample found in
        // forward order, or null.
        return pointValue(pointId, time, time + 1, false);
    }

    private PointValueTime pointValue(int pointId, long from, long to, boolean reverse) {
        // Asks for at most one sample; the empty check turns an empty series or window into null.
        List<PointValueTime> pvts = pointValues(pointId, from, to, 1, reverse);
        if (pvts.isEmpty())
            return null;
        return pvts.get(0);
    }

    private List<PointValueTime> pointValues(int pointId, long from, long to, int limit, boolean reverse) {
        ListPointValueTimeCallback cb = new ListPointValueTimeCallback();
        db.query(getSeriesId(pointId), from, to, limit, reverse, cb);
        return cb.pvts;
    }

    @Override
    public void getPointValuesBetween(int pointId, long from, long to, MappedRowCallback<PointValueTime> callback) {
        // Integer.MAX_VALUE acts as no limit, and false keeps forward order.
        query(pointId, from, to, Integer.MAX_VALUE, false, callback);
    }

    private void query(int pointId, long from, long to, int limit, boolean reverse, MappedRowCallback<PointValueTime> callback) {
        db.query(getSeriesId(pointId), from, to, limit, reverse, new QueryCallback<PointValueTime>() {
            // Counts only the rows handed to the callback, so skipped null samples leave no gaps:
            // rows are numbered 0, 1, 2 even if a null came between them.
            int index;

            @Override
            public void sample(String seriesId, long ts, PointValueTime pvt) {
                if (pvt != null)
                    callback.row(pvt, index++);
            }
        });
    }

    @Override
    public void getPointValuesBetween(List<Integer> pointIds, long from, long to, MappedRowCallback<IdPointValueTime> callback) {
        // All requested series are read in one multiQuery call, and each sample's series id is
        // turned back into a point id.
        db.multiQuery(getSeriesIds(pointIds), from, to, new QueryCallback<PointValueTime>() {
            int index = 0;

            @Override
            public void sample(String seriesId, long ts, PointValueTime pvt) {
                if (pvt != null) {
                    // Built from the value and timestamp only, so an annotation on the stored
                    // value is not carried into the row.
                    IdPointValueTime ipvt = new IdPointValueTime(getPointId(seriesId), pvt.getValue(), ts);
                    callback.row(ipvt, index++);
                }
            }
        });
    }

    @Override
    public long deletePointValuesBefore(int pointId, long time) {
        // Purges the series up to time; the return is -1 instead of a count of removed values.
        db.purge(getSeriesId(pointId), time);
        return -1L;
    }

    @Override
    public long deletePointValues(int pointId) {
        // Uses purge with Long.MAX_VALUE as the cut-off rather than deleteSeries.
        db.purge(getSeriesId(pointId), Long.MAX_VALUE);
        return -1L;
    }

    @Override
    public long deleteAllPointData() {
        // Drops every series in the database, including ones that do not start with the point
        // prefix.
        for (String seriesId : db.getSeriesIds())
            db.deleteSeries(seriesId);
        return -1L;
    }

    @Override
    public long deleteOrphanedPointValues(int limit) {
        // Build the list of point IDs that exist.
        Set<String> existingPointIds = new HashSet<>();
        // Existing point ids are converted to series ids so they can be compared directly with the
        // names the database returns.
        for (Integer id : BaseDao.dataPointDao.getPointIds())
            existingPointIds.add(getSeriesId(id));

        // Delete orphaned series IDs.
        for (String seriesId : db.getSeriesIds())
            if (seriesId.startsWith(POINT_PREFIX) && !existingPointIds.contains(seriesId))
                db.deleteSeries(seriesId);

        return -1L;
    }

    @Override
    public void deleteOrphanedPointValueAnnotations() {
        // no op
    }

    @Override
    public long dateRangeCount(int pointId, long from, long to) {
        return db.count(getSeriesId(pointId), from, to);
    }

    @Override
    public long getInceptionDate(int pointId) {
        // Returns -1 when the database has no range for the series, whether it comes back null or
        // undefined.
        TimeRange range = db.getTimeRange(new String[] { getSeriesId(pointId) });
        if (range == null || range.isUndefined())
            return -1L;
        return range.getFrom();
    }

    @Override
    public long getStartTime(List<Integer> pointIds) {
        // The range covers all listed series together, and -1 means none of them has data.
        TimeRange range = db.getTimeRange(getSeriesIds(pointIds));
        if (range == null || range.isUndefined())
            return -1L;
        return range.getFrom();
    }

    @Override
    public long getEndTime(List<Integer> pointIds) {
        TimeRange range = db.getTimeRange(getSeriesIds(pointIds));
        if (range == null || range.isUndefined())
            return -1L;
        return range.getTo();
    }

    @Override
    public LongPair getStartAndEndTime(List<Integer> pointIds) {
        // Unlike the single-value getters, a missing range yields null rather than -1.
        TimeRange range = db.getTimeRange(getSeriesIds(pointIds));
        if (range == null || range.isUndefined())
            return null;
        return new LongPair(range.getFrom(), range.getTo());
    }

    @Override
    public List<Long> getFiledataIds(int pointId) {
        // No file data ids are tracked, so the list is always empty.
        return Collections.emptyList();
    }

    /**
     * Collects the non-null samples of one query into a mutable list that callers receive
     * directly, so each instance serves a single query.
     */
    class ListPointValueTimeCallback implements QueryCallback<PointValueTime> {
        List<PointValueTime> pvts = new ArrayList<>();

        @Override
        public void sample(String seriesId, long ts, PointValueTime pvt) {
            if (pvt != null)
                pvts.add(pvt);
        }
    }

    public static String getSeriesId(int pointId) {
        return POINT_PREFIX + pointId;
    }

    static int getPointId(String seriesId) {
        // Strips the one-character prefix and parses the rest, so "p42" gives 42; a non-numeric
        // remainder makes parseInt throw NumberFormatException.
        return Integer.parseInt(seriesId.substring(1));
    }

    private static List<String> getSeriesIds(List<Integer> pointIds) {
        // Keeps the input order, with the list presized to the number of ids.
        List<String> sids = new ArrayList<>(pointIds.size());
        for (Integer id : pointIds)
            sids.add(getSeriesId(id));
        return sids;
    }

    public long getDatabaseSize() {
        return db.getDatabaseSize();
    }
}
