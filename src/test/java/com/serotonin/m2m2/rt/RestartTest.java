/*
 * Stops and restarts the whole program on one MA_HOME to check that event state survives. The
 * first test raises a high-limit event on a point and acknowledges it. It then stops, starts a new
 * Main in the same JVM, and expects the same event to stay active until the point returns within
 * its limit, leaving one stored row. The second test saves a publisher whose point's data source
 * is disabled, runs Main as a child process and ends it with SIGTERM. It then reads the H2
 * database directly to find the publisher event's return-to-normal time stored.
 */
package com.serotonin.m2m2.rt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.Main;
import com.serotonin.m2m2.TestHome;
import com.serotonin.m2m2.db.dao.BaseDao;
import com.serotonin.m2m2.module.ModuleRegistry;
import com.serotonin.m2m2.rt.dataImage.DataPointRT;
import com.serotonin.m2m2.rt.event.EventInstance;
import com.serotonin.m2m2.rt.event.type.DataPointEventType;
import com.serotonin.m2m2.vo.DataPointVO;
import com.serotonin.m2m2.vo.dataSource.DataSourceVO;
import com.serotonin.m2m2.vo.event.PointEventDetectorVO;
import com.tallaren.modbus.publisher.vo.ModbusIpPublisherVO;
import com.tallaren.modbus.publisher.vo.ModbusPublishedPointVO;

/**
 * The program stopped and started again on the same MA_HOME: in this JVM, and as a process ended by SIGTERM.
 */
public class RestartTest {
    @Test
    void anEventAcknowledgedWhileActiveReturnsToNormalAfterARestart() throws Exception {
        Main main = TestHome.start();
        File home = new File(Common.MA_HOME);
        DataPointVO dp = TestHome.startPoints("hot")[0];
        PointEventDetectorVO d = new PointEventDetectorVO();
        d.setXid("PED_hot");
        d.setHighLimit(10);
        dp.getEventDetectors().add(d);
        BaseDao.dataPointDao.saveDataPoint(dp);
        RuntimeTest.restart(dp.getDataSourceId());
        // Writing 20 at priority 16 through RuntimeTest's helper goes over the detector's high
        // limit of 10.
        RuntimeTest.set(Common.runtimeManager.getDataPoint(dp.getId()), 20, 16);
        DataPointEventType type = new DataPointEventType(dp.getId(), d.getId());
        TestHome.await("raised", () -> Common.eventManager.getActiveEvent(type) != null);
        EventInstance evt = Common.eventManager.getActiveEvent(type);
        // Acknowledging while the event is still active leaves it open, so the restart has an
        // acknowledged but unreturned event to load.
        Common.eventManager.acknowledgeEvent(evt.getId(), Common.now(), BaseDao.userDao.getUser("admin").getId());
        main.stop();

        // A fresh Main started on the saved home reloads what the stop left; the same event id
        // being active shows the event was restored rather than raised again.
        main = new Main();
        main.start(home);
        assertEquals(evt.getId(), Common.eventManager.getActiveEvent(type).getId());
        DataPointRT rt = Common.runtimeManager.getDataPoint(dp.getId());
        // Waiting for 20 first ensures the restarted point holds its old value before the drop to
        // 5 is written.
        TestHome.awaitValue(rt.getId(), 20);
        RuntimeTest.set(rt, 5, 16);
        TestHome.await("returned to normal", () -> Common.eventManager.getActiveEvent(type) == null);
        // Querying the events table directly checks the stored row, not only in-memory state:
        // exactly one row for the point, with a return time set.
        List<Long> rtns = new JdbcTemplate(Common.databaseProxy.getDataSource()).queryForList(
                "SELECT rtnTs FROM events WHERE typeName='DATA_POINT' AND typeRef1=?", Long.class, dp.getId());
        assertEquals(1, rtns.size(), "one event across the restart");
        assertNotNull(rtns.get(0));
        main.stop();
    }

    @Test
    void sigtermWithAnActivePublisherEventStopsCleanlyAndStoresTheReturnToNormal() throws Exception {
        Main main = TestHome.start();
        String home = Common.MA_HOME;
        DataPointVO dp = TestHome.startPoints("gone")[0];
        // The data source is disabled and saved before the publisher, so when the child starts,
        // the published point has no running data point.
        DataSourceVO<?> ds = BaseDao.dataSourceDao.getDataSource(dp.getDataSourceId());
        ds.setEnabled(false);
        BaseDao.dataSourceDao.saveDataSource(ds);
        ModbusIpPublisherVO p = (ModbusIpPublisherVO) ModuleRegistry.getPublisherDefinition("MODBUS_IP")
                .baseCreatePublisherVO();
        p.setXid("PUB_gone");
        p.setName("gone");
        p.setEnabled(true);
        p.setSlaveId(1);
        // Port 0 asks the OS for a free port; the socket is closed at once so the publisher can
        // bind that port in the child.
        try (ServerSocket s = new ServerSocket(0)) {
            p.setPort(s.getLocalPort());
        }
        ModbusPublishedPointVO pp = new ModbusPublishedPointVO();
        pp.setDataPointId(dp.getId());
        p.setPoints(List.of(pp));
        BaseDao.publisherDao.savePublisher(p);
        // The in-JVM program is stopped before the child starts, so only the child runs on this
        // home.
        main.stop();

        // The point's data source is disabled: the publisher raises "point missing", which its stop ends.
        Process child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), "-Dma.home=" + home, Main.class.getName())
                .redirectErrorStream(true).start();
        StringBuffer out = new StringBuffer();
        // Output is read on its own thread into a StringBuffer, which is synchronised, because the
        // test thread reads it while the reader appends.
        Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(child.getInputStream())).lines()
                .forEach(l -> out.append(l).append('\n')));
        reader.start();
        // Waits up to 1200 steps of 50 ms, about 60 seconds, for the child to print Started, and
        // stops early if the child exits.
        for (int i = 0; i < 1200 && child.isAlive() && !out.toString().contains("Started"); i++)
            Thread.sleep(50);
        child.toHandle().destroy(); // SIGTERM, leaving its output open
        assertTrue(child.waitFor(60, TimeUnit.SECONDS), out.toString());
        assertTrue(out.toString().contains("Event raised: PUBLISHER"), out.toString());
        // The reader is joined before the last checks so that lines printed during shutdown are in
        // the buffer.
        reader.join(5000);
        assertTrue(out.toString().contains("Stopped"), out.toString());
        assertFalse(out.toString().contains("Exception"), out.toString());

        // The database is opened with the H2 driver in MySQL mode as user sa only after the child
        // has exited.
        try (Connection c = DriverManager.getConnection("jdbc:h2:" + home + "/databases/mah2;MODE=MySQL", "sa", "");
                ResultSet rs = c.createStatement().executeQuery("SELECT rtnTs FROM events WHERE typeName='PUBLISHER'")) {
            assertTrue(rs.next());
            assertTrue(rs.getLong(1) > 0, "the return to normal is stored");
        }
    }
}
