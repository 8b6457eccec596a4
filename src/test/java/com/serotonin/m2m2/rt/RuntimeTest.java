/*
 * Runs one program instance for the whole class, started before all tests and stopped after them,
 * and checks runtime behaviour on points created through TestHome. It covers command priorities
 * with relinquish and fallback, logic blocks fired by a trigger point and by cron, and schedules
 * and logic blocks that fail to start. It also checks that stopping a data source stops its
 * devices, and that a user event listener sees an analog limit detector's events. The static
 * helpers set, restart and ref are shared; RestartTest calls set and restart.
 */
package com.serotonin.m2m2.rt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.joda.time.DateTime;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.DataTypes;
import com.serotonin.m2m2.Main;
import com.serotonin.m2m2.TestHome;
import com.serotonin.m2m2.db.dao.BaseDao;
import com.serotonin.m2m2.rt.dataImage.DataPointRT;
import com.serotonin.m2m2.rt.dataImage.PointCommand;
import com.serotonin.m2m2.rt.dataImage.PointValueTime;
import com.serotonin.m2m2.rt.dataImage.types.NumericValue;
import com.serotonin.m2m2.rt.dataSource.DataSourceRT;
import com.serotonin.m2m2.rt.dataSource.DeviceRT;
import com.serotonin.m2m2.rt.dataSource.PollingDeviceRT;
import com.serotonin.m2m2.rt.event.EventInstance;
import com.serotonin.m2m2.rt.event.type.DataPointEventType;
import com.serotonin.m2m2.vo.DataPointVO;
import com.serotonin.m2m2.vo.dataSource.DeviceVO;
import com.serotonin.m2m2.vo.event.PointEventDetectorVO;
import com.serotonin.m2m2.vo.logic.LogicBlockReference;
import com.serotonin.m2m2.vo.logic.LogicBlockVO;
import com.serotonin.m2m2.vo.schedule.MutableScheduleVO;
import com.serotonin.m2m2.vo.schedule.ScheduleEventVO;
import com.serotonin.m2m2.vo.schedule.ScheduleEventVO.ScheduleType;
import com.serotonin.m2m2.vo.tag.TagUtils;
import com.serotonin.m2m2.rt.dataSource.RunStatus;
import org.haystack.tagval.HNum;

/**
 * Points, command priorities, logic blocks, an analog limit detector and a user's event listener on the running
 * program.
 */
public class RuntimeTest {
    /**
     * Shared by every test, so all tests build on the same running program and database, and each
     * test creates points under names of its own.
     */
    static Main main;

    @BeforeAll
    static void start() throws Exception {
        main = TestHome.start();
    }

    @AfterAll
    static void stop() {
        main.stop();
    }

    /**
     * Writes a numeric value stamped now as a command at the given priority, with null as the
     * third argument; as the priority test shows, the lowest number wins.
     */
    static void set(DataPointRT rt, double value, int priority) {
        rt.setPointValue(new PointCommand(new PointValueTime(new NumericValue(value), Common.now()), priority, null));
    }

    @Test
    void commandPrioritiesFallBackToTheNextAndThenTheRelinquishDefault() throws Exception {
        // Commands at 16, then 8, then 12 leave 8 active, since 8 is the lowest number; 12 is only
        // held.
        DataPointRT rt = Common.runtimeManager.getDataPoint(TestHome.startPoints("prio")[0].getId());
        set(rt, 16, 16);
        set(rt, 8, 8);
        set(rt, 12, 12); // lower than the active one: held, not written
        TestHome.awaitValue(rt.getId(), 8);
        assertEquals(8, rt.getPresentPriority());

        Thread.sleep(20); // a time of its own for the fallback's write
        // Relinquishing 8 leaves 12 and 16 held, and the lowest of those, 12, becomes the value.
        rt.relinquish(8, Common.now());
        TestHome.awaitValue(rt.getId(), 12);
        Thread.sleep(200);
        // Counting stored values equal to 12 after a pause checks that the fallback reached
        // storage exactly once.
        assertEquals(1, BaseDao.pointValueDao.getPointValues(rt.getId(), 0).stream()
                .filter(v -> v.getDoubleValue() == 12).count(), "the fallback is written once");
        rt.relinquish(12, Common.now());
        rt.relinquish(16, Common.now());
        // With every priority relinquished, the point falls to its relinquish default, expected to
        // be 0, and the present priority becomes null.
        TestHome.awaitValue(rt.getId(), 0);
        assertNull(rt.getPresentPriority());
        TestHome.await("stored 0", () -> BaseDao.pointValueDao.getLatestPointValue(rt.getId()).getDoubleValue() == 0);
    }

    @Test
    void logicBlockRunsOnItsTriggerAndOnItsCronPattern() throws Exception {
        // in is the trigger input, out receives the doubled value, and count counts runs.
        DataPointVO[] p = TestHome.startPoints("in", "out", "count");
        LogicBlockVO b = new LogicBlockVO();
        b.setName("double");
        b.setEnabled(true);
        // The script writes twice the input at priority 8, sets count to 0 when its value tests
        // false, then adds one per run.
        b.setScript("out.set(input.value * 2, 8); if (!count.value) count.set(0); count.set(count.value + 1);");
        b.setReferences(List.of(ref("input", p[0], true), ref("out", p[1], false), ref("count", p[2], false)));
        BaseDao.logicBlockDao.save(b);
        ((RuntimeManager) Common.runtimeManager).startLogicBlock(b);
        assertTrue(Common.runtimeManager.getLogicBlock(b.getId()).isRunning());

        set(Common.runtimeManager.getDataPoint(p[0].getId()), 21, 16);
        // Writing 21 to the trigger input runs the block, which writes 42 to out at priority 8.
        TestHome.awaitValue(p[1].getId(), 42);
        assertEquals(8, Common.runtimeManager.getDataPoint(p[1].getId()).getPresentPriority());
        // The block writes its tag outputs after its script's sets.
        TestHome.await("out tag 42", () -> HNum.make(42).equals(TagUtils.getTags(b, true, false).toDict().get("out")));
        assertEquals("ok", TagUtils.getTags(b, true, false).toDict().getStr("curStatus"));
        // Setting FAULT on the running block changes the curStatus tag it reports from ok to
        // fault.
        Common.runtimeManager.getLogicBlock(b.getId()).setRunStatus(RunStatus.FAULT);
        assertEquals("fault", TagUtils.getTags(b, true, false).toDict().getStr("curStatus"));

        // Every second by cron as well.
        LogicBlockVO cron = new LogicBlockVO();
        cron.setName("tick");
        cron.setScheduled(true);
        // With every field a wildcard, the pattern fires each second; the block writes to count,
        // but count is not its trigger.
        cron.setCronPattern("* * * * * ?");
        cron.setScript("count.set(count.value + 100);");
        cron.setReferences(List.of(ref("count", p[2], false)));
        BaseDao.logicBlockDao.save(cron);
        ((RuntimeManager) Common.runtimeManager).startLogicBlock(cron);
        // count is 1 after the triggered run, so two cron runs of +100 bring it to at least 201.
        TestHome.await("two cron runs", () -> Common.runtimeManager.getDataPoint(p[2].getId()).getPointValue().getDoubleValue() >= 201);
    }

    @Test
    void aBadScheduleOrLogicBlockIsNotStarted() {
        RuntimeManager rm = (RuntimeManager) Common.runtimeManager;
        // The event runs from now for an hour with value 1, then switches to a custom rule the
        // schedule does not accept, so schedule 900 is never registered.
        ScheduleEventVO e = ScheduleTest.event(new DateTime(), new DateTime().plusHours(1), 1);
        e.setType(ScheduleType.customRule);
        e.setCustomRule("5th tue in dec");
        MutableScheduleVO s = new MutableScheduleVO();
        s.setId(900);
        s.setEvents(List.of(e));
        rm.startSchedule(s);
        assertNull(rm.getSchedule(900));

        // A schedule that never changes starts faulted, and its tags say so.
        MutableScheduleVO idle = new MutableScheduleVO();
        idle.setXid("SCH_idle");
        idle.setName("idle");
        idle.setDataTypeId(DataTypes.NUMERIC);
        idle.setDefaultValue(new NumericValue(0));
        idle.setEnumeration(List.of());
        idle.setEvents(List.of());
        BaseDao.scheduleDao.save(idle);
        rm.startSchedule(idle);
        assertEquals("fault", TagUtils.getTags(idle, true, false).toDict().getStr("curStatus"));

        // The point's listener count is taken before the bad blocks start, to be compared
        // afterwards.
        DataPointVO p = TestHome.startPoints("watched")[0];
        int listeners = rm.getDataPointListeners(p.getId()).size();
        LogicBlockVO script = new LogicBlockVO();
        script.setScript("this is no script");
        script.setReferences(List.of());
        LogicBlockVO cron = new LogicBlockVO();
        cron.setScheduled(true);
        cron.setCronPattern("no cron");
        cron.setReferences(List.of(ref("input", p, true)));
        // One block has a script that is not valid and the other a cron pattern that is not valid;
        // startLogicBlock registers neither.
        for (LogicBlockVO b : List.of(script, cron)) {
            b.setName("bad");
            BaseDao.logicBlockDao.save(b);
            rm.startLogicBlock(b);
            assertNull(rm.getLogicBlock(b.getId()));
        }
        // Equal counts mean the cron block, whose trigger reference is on this point, left no
        // listener behind after failing to start.
        assertEquals(listeners, rm.getDataPointListeners(p.getId()).size(), "the failed block still listens");
    }

    /**
     * Counts polls from every PolledDeviceVO device; it is static because the runtime, not the
     * test, builds the device.
     */
    static final AtomicInteger polls = new AtomicInteger();

    /** A device polled every 100 ms, as a module's device VO hands one in. */
    static class PolledDeviceVO extends DeviceVO {
        private static final long serialVersionUID = 1L;

        /**
         * The runtime builds the device from this VO; it only counts polls and runs at a 100 ms
         * period.
         */
        @Override
        public DeviceRT createDeviceRT(DataSourceRT dataSource) {
            PollingDeviceRT device = new PollingDeviceRT(this, dataSource) {
                @Override
                protected void poll(List<DataPointRT> points, long time) {
                    polls.incrementAndGet();
                }
            };
            device.setPollingPeriod(Common.TimePeriods.MILLISECONDS, 100, false);
            return device;
        }
    }

    @Test
    void stoppingADataSourceStopsItsDevices() throws Exception {
        DataPointVO dp = TestHome.startPoints("polled")[0];
        int dsId = dp.getDataSourceId();
        PolledDeviceVO dv = new PolledDeviceVO();
        dv.setXid("DV_polled2");
        dv.setName("polled");
        dv.setDataSourceId(dsId);
        dv.setEnabled(true);
        // The device is saved under the point's data source and the point is moved onto it, then
        // the source is restarted so the runtime builds the new device.
        BaseDao.deviceDao.save(dv);
        dp.setDeviceId(dv.getId());
        BaseDao.dataPointDao.saveDataPoint(dp);
        restart(dsId);
        // More than one poll means both the poll at start and at least one timer poll happened.
        TestHome.await("polled at the start and by the timer", () -> polls.get() > 1);
        ((RuntimeManager) Common.runtimeManager).stopDataSource(dsId);
        // After the stop, no poll may be counted over the next 300 ms, which is three 100 ms
        // periods.
        int seen = polls.get();
        Thread.sleep(300);
        assertEquals(seen, polls.get(), "polled after its data source stopped");
    }

    /**
     * Stops a data source, then starts it again from its stored VO, so changes saved to its points
     * and devices take effect.
     */
    static void restart(int dataSourceId) {
        ((RuntimeManager) Common.runtimeManager).stopDataSource(dataSourceId);
        ((RuntimeManager) Common.runtimeManager).startDataSource(BaseDao.dataSourceDao.getDataSource(dataSourceId));
    }

    /**
     * Names the point by the string point: followed by its id; trigger marks whether a change of
     * that point runs the block.
     */
    static LogicBlockReference ref(String varName, DataPointVO point, boolean trigger) {
        LogicBlockReference r = new LogicBlockReference();
        r.setVarName(varName);
        r.setReference("point:" + point.getId());
        r.setTrigger(trigger);
        return r;
    }

    @Test
    void analogLimitRaisesAfterItsDurationAndReturnsAndTheUserListenerSeesIt() throws Exception {
        List<String> seen = new CopyOnWriteArrayList<>();
        int adminId = BaseDao.userDao.getUser("admin").getId();
        // The admin user's listener records raised only for data point events, but records every
        // return and acknowledgement, so the list shows their order.
        Common.eventManager.addListener(new EventManagerUserListener(adminId) {
            @Override
            public void userEventRaised(EventInstance e) {
                if (e.getEventType() instanceof DataPointEventType)
                    seen.add("raised");
            }

            @Override
            public void userEventRTN(EventInstance e) {
                seen.add("rtn");
            }

            @Override
            public void userEventAck(EventInstance e) {
                seen.add("ack");
            }
        });

        DataPointVO dp = TestHome.startPoints("limited")[0];
        PointEventDetectorVO d = new PointEventDetectorVO();
        d.setXid("PED_1");
        d.setAlarmLevel(2);
        d.setLowLimit(0);
        d.setHighLimit(10);
        // With a duration of 1, nothing may be raised within 500 ms of going over the limit; the
        // event appears only later.
        d.setDuration(1);
        dp.getEventDetectors().add(d);
        BaseDao.dataPointDao.saveDataPoint(dp);
        restart(dp.getDataSourceId());
        DataPointRT rt = Common.runtimeManager.getDataPoint(dp.getId());

        set(rt, 20, 16);
        Thread.sleep(500);
        assertTrue(seen.isEmpty(), "raised before its duration");
        TestHome.await("raised", () -> !seen.isEmpty());
        assertEquals(List.of("raised"), seen);
        // The pending event is picked by matching the point id to the first reference of its type.
        EventInstance evt = Common.eventManager.getPendingEvents().stream()
                .filter(e -> e.getEventType().getReferenceId1() == dp.getId()).findFirst().get();
        assertEquals(2, evt.getAlarmLevel());

        // After a restart the detector knows the point's value, so going back within the limit ends the event.
        restart(dp.getDataSourceId());
        rt = Common.runtimeManager.getDataPoint(dp.getId());
        // assertSame requires the restart to keep the same event instance active rather than
        // create another.
        assertSame(evt, Common.eventManager.getActiveEvent(evt.getEventType()));
        set(rt, 5, 16);
        TestHome.await("returned to normal", () -> seen.contains("rtn"));
        // Acknowledging after the return completes the event, and the listener's list then reads
        // raised, rtn, ack.
        Common.eventManager.acknowledgeEvent(evt.getId(), Common.now(), adminId);
        assertEquals(List.of("raised", "rtn", "ack"), seen);
        assertTrue(evt.isCompleted());
    }
}
