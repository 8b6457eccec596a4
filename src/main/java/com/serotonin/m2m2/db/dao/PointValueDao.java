/*
 * Declares storage for time-stamped values of data points, keyed by data point id. It covers
 * saving values, reading them by time range, by recency or around a given time, deleting them, and
 * finding time bounds across points. Single-point range reads come either as a list or pushed one
 * at a time to a MappedRowCallback. The multi-point read yields IdPointValueTime so values can be
 * told apart by point. Times are passed as long values.
 */
package com.serotonin.m2m2.db.dao;

import com.serotonin.db.MappedRowCallback;
import com.serotonin.m2m2.rt.dataImage.IdPointValueTime;
import com.serotonin.m2m2.rt.dataImage.PointValueTime;
import com.serotonin.m2m2.rt.dataImage.SetPointSource;
import com.serotonin.m2m2.vo.pair.LongPair;

import java.util.List;

public interface PointValueDao {
    /**
     * The synchronous form hands a PointValueTime back to the caller, while the asynchronous form
     * returns nothing, so code that needs the result must use this one.
     */
    PointValueTime savePointValueSync(int dataPointId, PointValueTime pointValue, SetPointSource source);

    void savePointValueAsync(int dataPointId, PointValueTime pointValue, SetPointSource source);

    //
    // Getters
    List<PointValueTime> getPointValues(int dataPointId, long since);

    List<PointValueTime> getPointValuesBetween(int dataPointId, long from, long to);

    List<PointValueTime> getLatestPointValues(int dataPointId, int limit);

    List<PointValueTime> getLatestPointValues(int dataPointId, int limit, long before);

    PointValueTime getLatestPointValue(int dataPointId);

    PointValueTime getPointValueBefore(int dataPointId, long time);

    PointValueTime getPointValueAfter(int dataPointId, long time);
    
    PointValueTime getPointValueAt(int dataPointId, long time);

    /**
     * This callback form lets a caller process a large range value by value instead of receiving
     * one list.
     */
    void getPointValuesBetween(int dataPointId, long from, long to, MappedRowCallback<PointValueTime> callback);

    /**
     * Each value passed to the callback is an IdPointValueTime, which carries the id of the point
     * it belongs to.
     */
    void getPointValuesBetween(List<Integer> dataPointIds, long from, long to,
            MappedRowCallback<IdPointValueTime> callback);

    //
    // Delete methods
    long deletePointValuesBefore(int dataPointId, long time);

    long deletePointValues(int dataPointId);

    long deleteAllPointData();

    long deleteOrphanedPointValues(int dataPointId);
    
    void deleteOrphanedPointValueAnnotations();

    //
    // Utility methods
    long dateRangeCount(int dataPointId, long from, long to);

    long getInceptionDate(int dataPointId);

    long getStartTime(List<Integer> dataPointIds);

    long getEndTime(List<Integer> dataPointIds);

    /**
     * The start and end times for a set of points come back together as one LongPair instead of
     * from two separate calls.
     */
    LongPair getStartAndEndTime(List<Integer> dataPointIds);

    List<Long> getFiledataIds(int dataPointId);
}
