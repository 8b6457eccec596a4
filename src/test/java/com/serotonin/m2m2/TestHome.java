package com.serotonin.m2m2;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import com.serotonin.m2m2.db.dao.BaseDao;
import com.serotonin.m2m2.i18n.TranslatableMessage;
import com.serotonin.m2m2.i18n.ProcessResult;
import com.serotonin.m2m2.rt.RuntimeManager;
import com.serotonin.m2m2.rt.dataImage.DataPointRT;
import com.serotonin.m2m2.rt.dataImage.PointValueTime;
import com.serotonin.m2m2.rt.dataSource.DataSourceRT;
import com.serotonin.m2m2.rt.dataSource.LocatorRT;
import com.serotonin.m2m2.util.MapWrap;
import com.serotonin.m2m2.vo.DataPointVO;
import com.serotonin.m2m2.vo.dataSource.DataSourceVO;
import com.serotonin.m2m2.vo.dataSource.DeviceVO;
import com.serotonin.m2m2.vo.dataSource.PointLocatorVO;

/**
 * Starts the program as Main does, in a new MA_HOME with the web server on a free port, and gives tests a data
 * source of their own (as a module would hand one in) whose points they can set.
 */
public class TestHome {
    public static Main start() throws Exception {
        File home = Files.createTempDirectory("ma").toFile();
        // Port 0 lets the web server take any free port, so no fixed port has to be available.
        Files.writeString(new File(home, "env.properties").toPath(), "web.host=127.0.0.1\nweb.port=0\nadmin.password=secret\n");
        Main main = new Main();
        main.start(home);
        return main;
    }

    /**
     * Saves a data source with one device and the given numeric points, and starts it.
     */
    public static DataPointVO[] startPoints(String... names) {
        TestDataSourceVO ds = new TestDataSourceVO();
        // Every xid comes from the first name, e.g. startPoints("a", "b") gives DS_a and DV_a with
        // points DP_a and DP_b; a second call with the same first name gives the same xids.
        ds.setXid("DS_" + names[0]);
        ds.setName("test " + names[0]);
        ds.setEnabled(true);
        // Saved before the device and points, because they use ds.getId().
        BaseDao.dataSourceDao.saveDataSource(ds);
        DeviceVO dv = ds.createDevice();
        dv.setXid("DV_" + names[0]);
        dv.setName("device");
        dv.setEnabled(true);
        // Saved before the points, because each point takes dv.getId().
        BaseDao.deviceDao.save(dv);
        DataPointVO[] points = new DataPointVO[names.length];
        for (int i = 0; i < names.length; i++) {
            DataPointVO dp = new DataPointVO();
            dp.setXid("DP_" + names[i]);
            dp.setName(names[i]);
            dp.setDataSourceId(ds.getId());
            dp.setDeviceId(dv.getId());
            dp.setEnabled(true);
            dp.setPointLocator(new TestLocatorVO());
            BaseDao.dataPointDao.saveDataPoint(dp);
            points[i] = dp;
        }
        ((RuntimeManager) Common.runtimeManager).startDataSource(ds);
        return points;
    }

    /**
     * Waits up to 5 s for the point's value.
     */
    public static PointValueTime awaitValue(int pointId, double value) throws InterruptedException {
        // 100 tries with a 50 ms sleep each is about 5 s; the match is exact double equality, so a
        // computed 0.1 + 0.2 would not match 0.3.
        for (int i = 0; i < 100; i++) {
            PointValueTime pvt = Common.runtimeManager.getDataPoint(pointId).getPointValue();
            if (pvt != null && pvt.getDoubleValue() == value)
                return pvt;
            Thread.sleep(50);
        }
        throw new AssertionError("Point " + pointId + " never got " + value + ", has "
                + Common.runtimeManager.getDataPoint(pointId).getPointValue());
    }

    /**
     * Waits up to 10 s for the condition.
     */
    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // 200 tries at 50 ms is 10 s; the condition is checked once more after the loop, so a
        // change in the last interval still passes.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
            Thread.sleep(50);
        if (!condition.getAsBoolean())
            throw new AssertionError("Never " + what);
    }

    public static class TestDataSourceVO extends DataSourceVO<TestDataSourceVO> {
        private static final long serialVersionUID = 1L;

        @Override
        protected DeviceVO createDeviceImpl() {
            return new DeviceVO();
        }

        @Override
        public DataSourceRT createDataSourceRT() {
            return new DataSourceRT(this) {
                @Override
                public void setPointValue(DataPointRT dataPoint, PointValueTime valueTime) {
                    // a device without wires: nothing to write to
                }
            };
        }

        @Override
        protected void addPropertiesImpl(List<TranslatableMessage> list) {
        }

        @Override
        protected void addPropertyChangesImpl(List<TranslatableMessage> list, TestDataSourceVO from) {
        }

        @Override
        public TranslatableMessage getConfigurationDescription() {
            // These test types give no configuration description.
            return null;
        }
    }

    public static class TestLocatorVO extends PointLocatorVO {
        private static final long serialVersionUID = 1L;

        @Override
        public void validate(ProcessResult response) {
        }

        @Override
        public int getDataTypeId() {
            // Every test point is numeric, which fits awaitValue's use of getDoubleValue.
            return DataTypes.NUMERIC;
        }

        @Override
        public boolean isSettable() {
            // Settable, so tests can set values on these points even though the source writes
            // nowhere.
            return true;
        }

        @Override
        public LocatorRT createRuntime() {
            return new LocatorRT(this);
        }

        @Override
        public void setProperties(MapWrap values) {
        }

        @Override
        public TranslatableMessage getConfigurationDescription() {
            return null;
        }

        @Override
        public String getTypeKey() {
            return "test";
        }

        @Override
        public void addProperties(@SuppressWarnings("rawtypes") List list) {
        }

        @Override
        public void addPropertyChanges(@SuppressWarnings("rawtypes") List list, Object from) {
        }
    }
}
