/*
 * Checks that the database keeps its data across a restart in the same MA_HOME. The first
 * DbTestHelper.start creates the schema at DBUpgrade.SCHEMA_VERSION. The test then saves a data
 * source with persistent data, a device, a point with a high-limit detector, an admin user and two
 * events, one of them acknowledged. It stops and starts again, then reads each item back,
 * including the device and data source names joined onto the device and point. Among the events,
 * only the unacknowledged one must come back as pending.
 */
package com.serotonin.m2m2.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;

import com.serotonin.m2m2.db.dao.BaseDao;
import com.serotonin.m2m2.db.upgrade.DBUpgrade;
import com.serotonin.m2m2.i18n.TranslatableMessage;
import com.serotonin.m2m2.rt.event.EventInstance;
import com.serotonin.m2m2.rt.event.type.DataPointEventType;
import com.serotonin.m2m2.rt.event.type.SystemEventType;
import com.serotonin.m2m2.vo.DataPointVO;
import com.serotonin.m2m2.vo.User;
import com.serotonin.m2m2.vo.dataSource.DeviceVO;
import com.serotonin.m2m2.vo.dataSource.MockDataSource;
import com.serotonin.m2m2.vo.event.PointEventDetectorVO;

public class DatabaseProxyTest {
    @Test
    void firstStartCreatesVersion42AndSecondStartKeepsData(@TempDir Path home) throws Exception {
        DbTestHelper.start(home);
        assertEquals(DBUpgrade.SCHEMA_VERSION, DBUpgrade.getSchemaVersion());
        // A non-empty TagMetaData shows that the first start loaded data as well as creating
        // tables.
        assertTrue(DbTestHelper.jdbc().queryForObject("SELECT COUNT(*) FROM TagMetaData", Integer.class) > 0);

        MockDataSource ds = DbTestHelper.dataSource("ds");
        BaseDao.dataSourceDao.savePersistentData(ds.getId(), "state");
        DeviceVO dv = DbTestHelper.device(ds, "dev");
        DataPointVO dp = new DataPointVO();
        dp.setXid("DP_1");
        dp.setName("temp");
        dp.setDataSourceId(ds.getId());
        dp.setDeviceId(dv.getId());
        PointEventDetectorVO ped = new PointEventDetectorVO();
        ped.setHighLimit(30);
        dp.getEventDetectors().add(ped);
        BaseDao.dataPointDao.saveDataPoint(dp);

        User user = new User();
        user.setUsername("admin");
        user.setPassword("secret");
        user.setAdmin(true);
        BaseDao.userDao.saveUser(user);

        // Raised at time 1000 and never acknowledged; after the restart it must be the only
        // pending event.
        EventInstance raised = new EventInstance(new DataPointEventType(dp.getId(), ped.getId()), 1000, true, 2,
                new TranslatableMessage("event.detector.highLimit", "temp", 31.5), null);
        BaseDao.eventDao.saveEvent(raised);
        EventInstance acked = new EventInstance(new SystemEventType("LICENSE_CHECK", 0, 1), 2000, false, 1,
                new TranslatableMessage("x"), null);
        BaseDao.eventDao.saveEvent(acked);
        // Acknowledged at 3000 by the admin and saved again with updateEvent, so the
        // acknowledgement reaches the database and the event is no longer pending.
        acked.acknowledge(3000, user.getId());
        BaseDao.eventDao.updateEvent(acked);
        // Stopping also cancels the timer; the next start creates a new one.
        DbTestHelper.stop();

        DbTestHelper.start(home);
        assertEquals(DBUpgrade.SCHEMA_VERSION, DBUpgrade.getSchemaVersion());
        assertEquals("state", BaseDao.dataSourceDao.getPersistentData(ds.getId()));
        assertEquals("ds", BaseDao.dataSourceDao.<MockDataSource> getDataSource(ds.getXid()).getName());
        DeviceVO dv2 = BaseDao.deviceDao.get(dv.getXid());
        assertEquals("dev", dv2.getName());
        assertEquals("ds", dv2.getDataSourceName());
        DataPointVO dp2 = BaseDao.dataPointDao.getDataPoint("DP_1");
        assertEquals("temp", dp2.getName());
        assertEquals("dev", dp2.getDeviceName());
        assertEquals(30, dp2.getEventDetectors().get(0).getHighLimit());

        User user2 = BaseDao.userDao.getUser("admin");
        // The stored password differs from the one set and still BCrypt-matches it, so saveUser
        // stores a hash, not the plain text.
        assertNotEquals("secret", user2.getPassword());
        assertTrue(new BCryptPasswordEncoder().matches("secret", user2.getPassword()));
        // The admin is the only user saved, so it must be the only active id.
        assertEquals(List.of(user2.getId()), BaseDao.userDao.getActiveUserIds());

        List<EventInstance> pending = new ArrayList<>();
        BaseDao.eventDao.getPendingEvents(pending::add);
        assertEquals(1, pending.size());
        assertEquals(raised.getEventType(), pending.get(0).getEventType());
        // Compares the serialized form, so the key and both arguments, "temp" and 31.5, must
        // survive storage.
        assertEquals(raised.getMessage().serialize(), pending.get(0).getMessage().serialize());
        assertTrue(pending.get(0).isActive());
        DbTestHelper.stop();
    }
}
