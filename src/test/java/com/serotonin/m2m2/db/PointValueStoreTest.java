/*
 * Writes numeric, alphanumeric and image values through the point value DAO and checks every query
 * form against a five-value series on point 1. It then restarts the database on the same home to
 * show that values, annotations, the purge and the deletes persist. It first asserts that the
 * database proxy hands out the etsdb-backed DAO that is also shared on BaseDao. The test starts
 * and stops the database itself, with its own temporary home.
 */
package com.serotonin.m2m2.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.db.dao.BaseDao;
import com.serotonin.m2m2.db.dao.PointValueDao;
import com.serotonin.m2m2.db.dao.etsdb.PointValueDaoEtsdb;
import com.serotonin.m2m2.rt.dataImage.AnnotatedPointValueTime;
import com.serotonin.m2m2.rt.dataImage.IdPointValueTime;
import com.serotonin.m2m2.rt.dataImage.PointValueTime;
import com.serotonin.m2m2.rt.dataImage.types.AlphanumericValue;
import com.serotonin.m2m2.rt.dataImage.types.ImageValue;
import com.serotonin.m2m2.rt.dataImage.types.NumericValue;

public class PointValueStoreTest {
    private static List<Double> numbers(List<PointValueTime> values) {
        return values.stream().map(PointValueTime::getDoubleValue).collect(Collectors.toList());
    }

    @Test
    void valuesAreWrittenQueriedPurgedAndSurviveARestart(@TempDir Path home) throws Exception {
        DbTestHelper.start(home);
        PointValueDao dao = Common.databaseProxy.newPointValueDao();
        assertSame(BaseDao.pointValueDao, dao);
        assertSame(PointValueDaoEtsdb.class, dao.getClass());
        // Point 1 gets 10, 20, 30, 40 and 50 at timestamps 1000 to 5000; for example i = 3 gives
        // 30 at 3000.
        for (int i = 1; i <= 5; i++)
            dao.savePointValueSync(1, new PointValueTime(new NumericValue(i * 10), i * 1000L), null);
        // The only async write carries a source message, which is checked after the restart.
        dao.savePointValueAsync(2, new PointValueTime(new AlphanumericValue("on"), 2500), DbTestHelper.source("set.by"));
        dao.savePointValueSync(3, new PointValueTime(new ImageValue(4711, 2), 1000), null);

        assertEquals(50, dao.getLatestPointValue(1).getDoubleValue());
        // The newest values come first: the two latest are 50 and then 40.
        assertEquals(List.of(50.0, 40.0), numbers(dao.getLatestPointValues(1, 2)));
        // The bound 3000 is exclusive, so 30 is left out and the values before it come back newest
        // first: 20, 10.
        assertEquals(List.of(20.0, 10.0), numbers(dao.getLatestPointValues(1, 5, 3000)));
        // Start inclusive and end exclusive, in ascending order: 2000 and 3000 are in, 4000 is
        // out.
        assertEquals(List.of(20.0, 30.0), numbers(dao.getPointValuesBetween(1, 2000, 4000)));
        // Before and after are strict, while at matches only an exact timestamp, so 3001 finds
        // nothing.
        assertEquals(20, dao.getPointValueBefore(1, 3000).getDoubleValue());
        assertEquals(40, dao.getPointValueAfter(1, 3000).getDoubleValue());
        assertEquals(30, dao.getPointValueAt(1, 3000).getDoubleValue());
        assertNull(dao.getPointValueAt(1, 3001));
        // Counts 2000, 3000 and 4000; 5000 is excluded by the exclusive end.
        assertEquals(3, dao.dateRangeCount(1, 2000, 5000));
        // The earliest and latest times across points 1 and 2 are 1000 and 5000, both from point
        // 1.
        assertEquals(1000, dao.getStartTime(List.of(1, 2)));
        assertEquals(5000, dao.getEndTime(List.of(1, 2)));

        List<IdPointValueTime> both = new ArrayList<>();
        // The callback gets point 1 at 2000 and then point 2 at 2500, in time order across both
        // points.
        dao.getPointValuesBetween(List.of(1, 2), 2000, 3000, (v, i) -> both.add(v));
        assertEquals(List.of(1, 2), both.stream().map(IdPointValueTime::getDataPointId).collect(Collectors.toList()));

        // Removes 1000 and 2000 but keeps 3000, which becomes the earliest value.
        dao.deletePointValuesBefore(1, 3000);
        assertEquals(3000, dao.getInceptionDate(1));
        DbTestHelper.stop();

        // Same home, so the restarted store must read back what was written before.
        DbTestHelper.start(home);
        dao = BaseDao.pointValueDao;
        // From time 0 only 30, 40 and 50 remain, showing the purge outlived the restart.
        assertEquals(List.of(30.0, 40.0, 50.0), numbers(dao.getPointValues(1, 0)));
        AnnotatedPointValueTime on = (AnnotatedPointValueTime) dao.getLatestPointValue(2);
        assertEquals("on", on.getStringValue());
        assertEquals("set.by", on.getSourceMessage().getKey());
        ImageValue image = (ImageValue) dao.getLatestPointValue(3).getValue();
        // The image value's id 4711 and type 2 must both survive the restart.
        assertEquals(4711L, image.getObjectValue());
        assertEquals(2, image.getType());
        dao.deletePointValues(2);
        assertNull(dao.getLatestPointValue(2));
        DbTestHelper.stop();
    }
}
