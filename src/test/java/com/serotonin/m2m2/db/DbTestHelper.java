/*
 * Starts only the database layer in a given MA_HOME. start resets Common's home, properties,
 * timer, event manager and runtime manager, registers them with Providers, copies the H2 creation
 * and static-data scripts into home/db, and calls DatabaseProxy.initialize. stop terminates the
 * proxy and cancels the timer, so a test that restarts must call stop before start. The other
 * helpers save a data source, device or point under a DAO-generated xid and return it with its new
 * id, or build a stub SetPointSource.
 */
package com.serotonin.m2m2.db;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.springframework.jdbc.core.JdbcTemplate;

import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.db.dao.BaseDao;
import com.serotonin.m2m2.i18n.TranslatableMessage;
import com.serotonin.m2m2.rt.EventManager;
import com.serotonin.m2m2.rt.RuntimeManager;
import com.serotonin.m2m2.rt.RuntimeManagerProvider;
import com.serotonin.m2m2.rt.dataImage.SetPointSource;
import com.serotonin.m2m2.rt.register.SystemRegister;
import com.serotonin.m2m2.rt.register.SystemRegisterImpl;
import com.serotonin.m2m2.util.MutableProperties;
import com.serotonin.m2m2.util.MutablePropertiesProvider;
import com.serotonin.m2m2.vo.DataPointVO;
import com.serotonin.m2m2.vo.dataSource.DeviceVO;
import com.serotonin.m2m2.vo.dataSource.MockDataSource;
import com.serotonin.provider.Providers;
import com.serotonin.provider.TimerProvider;
import com.serotonin.timer.RealTimeTimer;

/**
 * Starts and stops the database in a MA_HOME as Main does, and saves the entities the tests need.
 */
public class DbTestHelper {
    public static void start(Path home) throws Exception {
        Common.MA_HOME = home.toString();
        // Also sets the system property, for code that reads ma.home rather than Common.MA_HOME.
        System.setProperty("ma.home", Common.MA_HOME);
        Common.envProps = new MutableProperties(new Properties());
        Common.timer = new RealTimeTimer();
        // These providers are lambdas that read Common.timer and Common.envProps at call time, so
        // they follow the objects a later start creates.
        Providers.add(TimerProvider.class, () -> Common.timer);
        Providers.add(SystemRegister.class, new SystemRegisterImpl());
        Providers.add(MutablePropertiesProvider.class, () -> Common.envProps);
        Common.eventManager = new EventManager();
        RuntimeManager rm = new RuntimeManager();
        Common.runtimeManager = rm;
        Providers.add(RuntimeManagerProvider.class, rm);
        // Main copies db/ from the class path into MA_HOME.
        Files.createDirectories(home.resolve("db"));
        for (String name : new String[] { "createTables-H2.sql", "staticData.sql" }) {
            try (InputStream in = DbTestHelper.class.getResourceAsStream("/db/" + name)) {
                // Copies only when the file is absent, so a second start in the same home keeps
                // whatever the first run left there.
                if (!Files.exists(home.resolve("db/" + name)))
                    Files.copy(in, home.resolve("db/" + name));
            }
        }
        // Called only after the scripts are in home/db and the providers are registered.
        DatabaseProxy.initialize();
    }

    public static void stop() {
        // Common's fields stay set; the next start replaces them.
        Common.databaseProxy.terminate();
        Common.timer.cancel();
    }

    public static JdbcTemplate jdbc() {
        // A new JdbcTemplate over the proxy's DataSource on each call, for raw SQL in tests.
        return new JdbcTemplate(Common.databaseProxy.getDataSource());
    }

    public static MockDataSource dataSource(String name) {
        MockDataSource ds = new MockDataSource();
        // A generated xid lets a test save several sources without choosing xids.
        ds.setXid(BaseDao.dataSourceDao.generateUniqueXid());
        ds.setName(name);
        BaseDao.dataSourceDao.saveDataSource(ds);
        return ds;
    }

    public static DeviceVO device(MockDataSource ds, String name) {
        DeviceVO dv = new DeviceVO();
        dv.setXid(BaseDao.deviceDao.generateUniqueXid());
        dv.setName(name);
        dv.setDataSourceId(ds.getId());
        BaseDao.deviceDao.save(dv);
        return dv;
    }

    /**
     * @return a set-point source whose message has the given key
     */
    public static SetPointSource source(String key) {
        return new SetPointSource() {
            public String getSetPointSourceType() {
                return "TEST";
            }

            public int getSetPointSourceId() {
                // Always type TEST and source id 1; only the message key varies.
                return 1;
            }

            public TranslatableMessage getSetPointSourceMessage() {
                return new TranslatableMessage(key);
            }

            public void raiseRecursionFailureEvent() {
            }
        };
    }

    public static DataPointVO point(DeviceVO dv, String name) {
        DataPointVO dp = new DataPointVO();
        dp.setXid(BaseDao.dataPointDao.generateUniqueXid());
        dp.setName(name);
        // The point takes its data source from the device, so the device must already carry one,
        // as device() sets.
        dp.setDataSourceId(dv.getDataSourceId());
        dp.setDeviceId(dv.getId());
        BaseDao.dataPointDao.saveDataPoint(dp);
        return dp;
    }
}
