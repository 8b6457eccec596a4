/*
 * Runs the DAO layer against one database that DbTestHelper starts for the whole class, so every
 * test builds its own data sources, folders and entities on top of whatever earlier tests left.
 * Each test saves entities through the static DAOs on BaseDao, reads them back, duplicates them
 * through ElementType and deletes a parent. It then checks that copies get new XIDs and that the
 * children of a deleted parent go with it. The tag test also damages a stored data source, then
 * checks that a reader waiting on the failed reload is released.
 */
package com.serotonin.m2m2.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.haystack.HDictBuilder;
import org.haystack.HFilter;
import org.haystack.tagval.HRef;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.serotonin.m2m2.DataTypes;
import com.serotonin.m2m2.db.dao.BaseDao;
import com.serotonin.m2m2.rt.dataImage.types.NumericValue;
import com.serotonin.m2m2.vo.DataPointVO;
import com.serotonin.m2m2.vo.User;
import com.serotonin.m2m2.vo.dataSource.DeviceVO;
import com.serotonin.m2m2.vo.dataSource.MockDataSource;
import com.serotonin.m2m2.vo.hierarchy.Folder;
import com.serotonin.m2m2.vo.hierarchy.HierarchyElement;
import com.serotonin.m2m2.vo.hierarchy.HierarchyElement.ElementType;
import com.serotonin.m2m2.vo.logic.DataflowVO;
import com.serotonin.m2m2.vo.logic.LogicBlockReference;
import com.serotonin.m2m2.vo.logic.LogicBlockVO;
import com.serotonin.m2m2.vo.schedule.MutableScheduleVO;
import com.serotonin.m2m2.vo.schedule.ScheduleEventVO;
import com.serotonin.m2m2.vo.schedule.ScheduleEventVO.Weekday;
import com.serotonin.m2m2.vo.schedule.ScheduleVO;

/**
 * Devices, dataflows, folders and the hierarchy, logic blocks, schedules and tags: saved, read, copied, deleted.
 */
public class EntityDaoTest {
    @TempDir
    static Path home;

    @BeforeAll
    static void start() throws Exception {
        // Brings up the database under home; every BaseDao call in the tests depends on this
        // having run first.
        DbTestHelper.start(home);
    }

    @AfterAll
    static void stop() {
        // Runs once after the last test and pairs with start; nothing is cleaned up between tests.
        DbTestHelper.stop();
    }

    /**
     * Keeps the elements' order, so the assertions on it check order as well as content.
     */
    private static List<String> names(List<? extends HierarchyElement> elements) {
        return elements.stream().map(HierarchyElement::getName).collect(Collectors.toList());
    }

    /**
     * Builds site > plant > boiler > temp, copies plant and then deletes in two steps: first the
     * folder, then the data source that the copied device still belongs to.
     */
    @Test
    void devicesAndPointsAreCopiedAndDeletedWithTheirFolder() {
        // The helper gives a device in the new data source and a point on that device; the point
        // is never placed in a folder explicitly.
        MockDataSource ds = DbTestHelper.dataSource("hierarchy");
        DeviceVO dv = DbTestHelper.device(ds, "boiler");
        DataPointVO dp = DbTestHelper.point(dv, "temp");
        // The data source is new, so only its one device is expected here, whatever other tests
        // have saved.
        assertEquals(List.of("boiler"), names(BaseDao.deviceDao.getForDataSource(ds.getId())));

        Folder root = new Folder();
        root.setName("site");
        BaseDao.hierarchyDao.saveFolder(root);
        Folder f = new Folder();
        f.setName("plant");
        BaseDao.hierarchyDao.saveFolder(f);
        // The element comes first and its container second: plant goes under site, then the device
        // under plant.
        BaseDao.hierarchyDao.saveElementContainer(f, root);
        BaseDao.hierarchyDao.saveElementContainer(dv, f);
        // The path runs from the root down to the point itself, so the point is found under its
        // device without having been placed there.
        assertEquals(List.of("site", "plant", "boiler", "temp"), names(BaseDao.hierarchyDao.getPathTo(dp)));

        // Copying the folder copies the device and its point into the copy.
        Folder copy = ElementType.folder.duplicate(f.getId(), root, -1);
        // The copy was placed under root with the -1 argument and keeps the folder's name, so root
        // now holds two folders called plant.
        assertEquals(List.of("plant", "plant"), names(BaseDao.hierarchyDao.getChildren(root)));
        // get(0) assumes the copied folder holds exactly one child, the copied device.
        DeviceVO dvCopy = (DeviceVO) BaseDao.hierarchyDao.getChildren(copy).get(0);
        // The copied device gets a " (1)" suffix while its point keeps the name temp, and the
        // device gets a new XID.
        assertEquals("boiler (1)", dvCopy.getName());
        assertNotEquals(dv.getXid(), dvCopy.getXid());
        DataPointVO dpCopy = (DataPointVO) BaseDao.hierarchyDao.getChildren(dvCopy).get(0);
        assertEquals("temp", dpCopy.getName());
        // The copied point is tied to the copied device's id, not to the original boiler's.
        assertEquals(dvCopy.getId(), dpCopy.getDeviceId());
        assertEquals(List.of("boiler", "boiler (1)"), names(BaseDao.deviceDao.all()));

        // Deleting the folder takes the device inside it and that device's point with it; the copy
        // under root is left alone.
        BaseDao.hierarchyDao.deleteFolder(f.getId());
        assertNull(BaseDao.hierarchyDao.getFolder(f.getId()));
        assertNull(BaseDao.deviceDao.get(dv.getId()));
        assertNull(BaseDao.dataPointDao.getDataPoint(dp.getId()));
        assertEquals(List.of("plant"), names(BaseDao.hierarchyDao.getChildren(root)));

        // Deleting the data source removes the copied device too, even though it sits in another
        // folder, along with its point. The copy folder itself survives, but it is left empty.
        BaseDao.dataSourceDao.deleteDataSource(ds.getId());
        assertEquals(List.of(), BaseDao.deviceDao.all());
        assertNull(BaseDao.dataPointDao.getDataPoint(dpCopy.getId()));
        assertEquals(List.of(), BaseDao.hierarchyDao.getChildren(copy));
    }

    /**
     * Covers the update path of dataflowDao.save, then a logic block's ordered references through
     * duplication, attachReference and deletion of the dataflow.
     */
    @Test
    void dataflowsAndLogicBlocksWithTheirReferences() {
        DataflowVO df = new DataflowVO();
        df.setName("flow");
        BaseDao.dataflowDao.save(df);
        df.setEnabled(true);
        // The second save of the same object must update the stored row; the read by XID below
        // shows the enabled flag stuck.
        BaseDao.dataflowDao.save(df);
        assertEquals(true, BaseDao.dataflowDao.get(df.getXid()).isEnabled());

        LogicBlockVO lb = new LogicBlockVO();
        lb.setName("block");
        lb.setScript("return a + b;");
        lb.setReferences(new ArrayList<>());
        // Adds b before a. Only a is a trigger, and both get "point:1" because each name has
        // length 1.
        for (String var : new String[] { "b", "a" }) {
            LogicBlockReference ref = new LogicBlockReference();
            ref.setVarName(var);
            ref.setTrigger(var.equals("a"));
            ref.setReference("point:" + var.length());
            lb.getReferences().add(ref);
        }
        BaseDao.logicBlockDao.save(lb);
        // The block must be saved, and so have an id, before it is placed in the dataflow.
        BaseDao.hierarchyDao.saveElementContainer(lb, df);

        // The duplicate lands in the same dataflow, which is why the dataflow has two children
        // further down.
        LogicBlockVO copy = ElementType.logicBlock.duplicate(lb.getId(), df, -1);
        assertNotEquals(lb.getXid(), copy.getXid());
        // Only the copy's reference for a is changed; the original block keeps "point:1".
        BaseDao.logicBlockDao.attachReference(copy.getId(), "a", "schedule:1");
        LogicBlockVO read = BaseDao.logicBlockDao.get(copy.getXid());
        assertEquals("return a + b;", read.getScript());
        // References come back in insertion order, b then a, not sorted by name.
        assertEquals(List.of("b", "a"), read.getReferences().stream().map(LogicBlockReference::getVarName)
                .collect(Collectors.toList()));
        assertEquals("schedule:1", read.getReferences().get(1).getReference());
        // Changing the reference target keeps the trigger flag that the loop set on a.
        assertEquals(true, read.getReferences().get(1).isTrigger());
        assertEquals(2, BaseDao.hierarchyDao.getChildren(df).size());

        // Deleting the dataflow removes both the original and the copied block; all(true) being
        // empty shows that no block is left.
        BaseDao.dataflowDao.delete(df.getId());
        assertNull(BaseDao.dataflowDao.get(df.getId()));
        assertNull(BaseDao.logicBlockDao.get(lb.getId()));
        assertEquals(List.of(), BaseDao.logicBlockDao.all(true));
    }

    /**
     * Saves a numeric schedule with one weekly and one cron event, trims it to one event through
     * the mutable form, then deletes it.
     */
    @Test
    void schedulesWithTheirEvents() {
        MutableScheduleVO s = new MutableScheduleVO();
        s.setXid("SCH_1");
        s.setName("heating");
        s.setDataTypeId(DataTypes.NUMERIC);
        // Numeric schedule: 16 is the default value and the enumeration is empty.
        s.setDefaultValue(new NumericValue(16));
        s.setEnumeration(List.of());
        ScheduleEventVO day = new ScheduleEventVO();
        // A weekly event from hour 8 to hour 17 on Monday and Friday, with value 21.
        day.setStartHour(8);
        day.setEndHour(17);
        day.setValue(new NumericValue(21));
        day.setWeekdays(List.of(Weekday.mon, Weekday.fri));
        ScheduleEventVO cron = new ScheduleEventVO();
        cron.setType(ScheduleEventVO.ScheduleType.cron);
        cron.setCronPattern("0 0 12 * * ?");
        cron.setValue(new NumericValue(19));
        s.setEvents(List.of(day, cron));
        BaseDao.scheduleDao.save(s);

        // The read by XID must give back the events in saved order, with index 0 weekly and index
        // 1 cron.
        ScheduleVO read = BaseDao.scheduleDao.get("SCH_1");
        assertEquals(List.of(Weekday.mon, Weekday.fri), read.getEvents().get(0).getWeekdays());
        assertEquals("0 0 12 * * ?", read.getEvents().get(1).getCronPattern());
        MutableScheduleVO edit = BaseDao.scheduleDao.getMutable(s.getId());
        // Keeps only the cron event; the save must replace the stored event list rather than add
        // to it, leaving one event.
        edit.setEvents(List.of(edit.getEvents().get(1)));
        BaseDao.scheduleDao.save(edit);
        assertEquals(1, BaseDao.scheduleDao.get(s.getId()).getEvents().size());

        BaseDao.scheduleDao.delete(s.getId());
        assertNull(BaseDao.scheduleDao.getMutable(s.getId()));
        // The raw count shows that deleting the schedule also removed its event rows; no other
        // test here creates schedules.
        assertEquals(0, DbTestHelper.jdbc().queryForObject("SELECT COUNT(*) FROM ScheduleEvents", Integer.class));
    }

    /**
     * Checks tag storage on devices and points, filters that follow Ref tags, and that a reader
     * blocked on a failed reload still gets an answer.
     */
    @Test
    void tagsAreSavedAndFilteredAndAFailedReloadWakesItsWaiters() {
        MockDataSource ds = DbTestHelper.dataSource("tagged");
        DeviceVO dv = DbTestHelper.device(ds, "meter");
        BaseDao.tagDao.saveTags(dv, new HDictBuilder().add("site", "north").toDict());
        // The regex keeps the text between the quotes in the stored zinc string, which for the one
        // tag saved here is north.
        assertEquals("north", BaseDao.deviceDao.get(dv.getId()).getUserTagsZinc().replaceAll(".*\"(.*)\".*", "$1"));

        // An admin user built in memory is enough for getTagSets, which takes the user as its
        // first argument; 10 is the limit.
        User admin = new User();
        admin.setAdmin(true);
        // The filter follows dataSourceRef to the data source's dis, so it matches only the device
        // whose data source is named tagged.
        List<String> found = BaseDao.tagDao.getTagSets(admin, HFilter.make("device and dataSourceRef->dis == \"tagged\""),
                10, null).stream().map(set -> set.getStr("dis")).collect(Collectors.toList());
        assertEquals(List.of("meter"), found);

        // References through points resolve to the point; an unknown one matches nothing.
        DataPointVO flow = DbTestHelper.point(dv, "flow"), sensor = DbTestHelper.point(dv, "sensor");
        // sensor points at the flow point by id and at a folder id that these tests never create.
        BaseDao.tagDao.saveTags(sensor, new HDictBuilder().add("sensorRef", HRef.make("point:" + flow.getId()))
                .add("deadRef", HRef.make("folder:999")).toDict());
        // The filter resolves sensorRef to the flow point, so only sensor matches.
        assertEquals(List.of("sensor"), BaseDao.tagDao.getTagSets(admin, HFilter.make("sensorRef->dis == \"flow\""), 10,
                null).stream().map(set -> set.getStr("dis")).collect(Collectors.toList()));
        assertEquals(List.of(), BaseDao.tagDao.getTagSets(admin, HFilter.make("deadRef->dis"), 10, null));

        // A reload that fails (an unreadable data source) must still let the callers waiting for it go on.
        DbTestHelper.jdbc().update("UPDATE dataSources SET data=X'00' WHERE id=?", ds.getId());
        // Saving tags after the data source has been made unreadable is what sets off the reload
        // that fails.
        BaseDao.tagDao.saveTags(dv, new HDictBuilder().toDict());
        // Runs the call on another thread and aborts it after 10 seconds, so a reader left waiting
        // fails the test instead of hanging the build.
        DeviceVO cached = (DeviceVO) assertTimeoutPreemptively(Duration.ofSeconds(10),
                () -> BaseDao.tagDao.getTaggable("device:" + dv.getId()));
        // The device is still served with its name even though the reload failed.
        assertEquals("meter", cached.getName());
    }
}
