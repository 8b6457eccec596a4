/*
 * Builds an older database by hand: H2 in MySQL mode runs the create-tables script, then a data
 * source, device and point are inserted with two SQL point values, one of them with a
 * 200-character text annotation. Starting the application on that home runs the upgrades. The test
 * then checks that the point hangs under its device in the hierarchy and that the values have left
 * the SQL table for the point value store. It then writes a value through the SQL DAO and runs
 * Upgrade41 directly to check that it moves that value the same way.
 */
package com.serotonin.m2m2.db;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;

import org.h2.tools.RunScript;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;

import com.serotonin.m2m2.db.dao.BaseDao;
import com.serotonin.m2m2.db.dao.PointValueDaoSql;
import com.serotonin.m2m2.db.upgrade.Upgrade41;
import com.serotonin.m2m2.rt.dataImage.AnnotatedPointValueTime;
import com.serotonin.m2m2.rt.dataImage.PointValueTime;
import com.serotonin.m2m2.rt.dataImage.types.AlphanumericValue;
import com.serotonin.m2m2.vo.DataPointVO;
import com.serotonin.m2m2.vo.dataSource.DeviceVO;
import com.serotonin.m2m2.vo.dataSource.MockDataSource;
import com.serotonin.util.SerializationHelper;

public class UpgradePointValuesTest {
    @Test
    void upgradesMoveTheSqlPointValuesIntoTheStore(@TempDir Path home) throws Exception {
        // A database at version 10 with a point and its values in the SQL tables.
        Files.createDirectories(home.resolve("databases"));
        // The file sits under databases in home, so the DbTestHelper.start below on the same home
        // opens these rows.
        try (Connection c = DriverManager.getConnection("jdbc:h2:" + home + "/databases/mah2;MODE=MySQL", "sa", "");
                Reader script = new InputStreamReader(getClass().getResourceAsStream("/db/createTables-H2.sql"))) {
            RunScript.execute(c, script);
            // The true flag keeps JdbcTemplate from closing c; the try block closes it, before the
            // application opens the file.
            JdbcTemplate jdbc = new JdbcTemplate(new SingleConnectionDataSource(c, true));
            // In this fresh database the data source, device and point each get id 1, which the
            // rows below rely on.
            jdbc.update("INSERT INTO dataSources (xid, name, dataSourceType, data) VALUES ('DS_1', 'ds', 'Mock', ?)",
                    SerializationHelper.writeObjectToArray(new MockDataSource()));
            jdbc.update("INSERT INTO devices (xid, dataSourceId, name, enabled, purgeOverride, data) "
                    + "VALUES ('DV_1', 1, 'dev', 'Y', 'N', ?)", SerializationHelper.writeObjectToArray(new DeviceVO()));
            jdbc.update("INSERT INTO dataPoints (xid, dataSourceId, deviceId, engineeringUnits, data) "
                    + "VALUES ('DP_1', 1, 1, -1, ?)", SerializationHelper.writeObjectToArray(new DataPointVO()));
            jdbc.update("INSERT INTO pointValues (dataPointId, dataType, pointValue, ts) VALUES (1, 3, 1.5, 1000)");
            jdbc.update("INSERT INTO pointValues (dataPointId, dataType, pointValue, ts) VALUES (1, 4, 0, 2000)");
            // pointValueId 2 ties the annotation to the second value; the text is longer than 100
            // characters and the source message should come back with key set.by.
            jdbc.update("INSERT INTO pointValueAnnotations (pointValueId, textPointValueLong, sourceMessage) "
                    + "VALUES (2, ?, 'set.by|')", "x".repeat(200));
        }

        // Upgrade19 moves them at the first start.
        DbTestHelper.start(home);
        DataPointVO dp = BaseDao.dataPointDao.getDataPoint("DP_1");
        assertEquals("dev", dp.getDeviceName());
        assertEquals("dev", BaseDao.hierarchyDao.getParent(dp).getName());
        PointValueDaoSql sql = new PointValueDaoSql();
        // A count of 0 over the whole time range shows that the SQL table was emptied by the move.
        assertEquals(0, sql.dateRangeCount(1, 0, Long.MAX_VALUE));
        List<PointValueTime> moved = BaseDao.pointValueDao.getPointValues(1, 0);
        // Values come back in time order: 1.5 at 1000 first, then the annotated text value at
        // 2000.
        assertEquals(1.5, moved.get(0).getDoubleValue());
        assertEquals("x".repeat(200), moved.get(1).getStringValue());
        assertEquals("set.by", ((AnnotatedPointValueTime) moved.get(1)).getSourceMessage().getKey());

        // Upgrade41 does the same.
        sql.savePointValueSync(1, new PointValueTime(new AlphanumericValue("late"), 3000), DbTestHelper.source("k"));
        // Run by hand after start to move a value that was written into the SQL table afterwards.
        new Upgrade41().upgrade();
        assertEquals(0, sql.dateRangeCount(1, 0, Long.MAX_VALUE));
        // The moved value, at 3000, is now the latest one in the store, with its annotation kept.
        AnnotatedPointValueTime late = (AnnotatedPointValueTime) BaseDao.pointValueDao.getLatestPointValue(1);
        assertEquals("late", late.getStringValue());
        assertEquals("k", late.getSourceMessage().getKey());
        DbTestHelper.stop();
    }
}
