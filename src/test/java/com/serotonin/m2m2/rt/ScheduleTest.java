/*
 * Checks a schedule's runtime apart from a full program. It tests the value and next change time
 * at given moments, and the listener calls made on start, on each change and on stop. It also
 * tests the custom rule parser and its matching day. The first test installs its own timer and
 * runtime manager and cancels the timer at the end. event builds an event that is active on every
 * weekday between the clock times of two DateTimes.
 */
package com.serotonin.m2m2.rt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;

import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.DataTypes;
import com.serotonin.m2m2.TestHome;
import com.serotonin.m2m2.rt.dataImage.types.DataValue;
import com.serotonin.m2m2.rt.dataImage.types.NumericValue;
import com.serotonin.m2m2.rt.schedule.ScheduleEventMulticaster;
import com.serotonin.m2m2.rt.schedule.ScheduleEventRT;
import com.serotonin.m2m2.rt.schedule.ScheduleListener;
import com.serotonin.m2m2.rt.schedule.ScheduleRT;
import com.serotonin.m2m2.vo.schedule.CustomRule;
import com.serotonin.m2m2.vo.schedule.MutableScheduleVO;
import com.serotonin.m2m2.vo.schedule.ScheduleEventVO;
import com.serotonin.m2m2.vo.schedule.ScheduleEventVO.ScheduleType;
import com.serotonin.m2m2.vo.schedule.ScheduleEventVO.Weekday;
import com.serotonin.provider.Providers;
import com.serotonin.timer.RealTimeTimer;

public class ScheduleTest {
    /**
     * Only the hour, minute and second of start and end are kept, so the event recurs daily at
     * those times on all weekdays.
     */
    static ScheduleEventVO event(DateTime start, DateTime end, double value) {
        ScheduleEventVO e = new ScheduleEventVO();
        e.setStartHour(start.getHourOfDay());
        e.setStartMin(start.getMinuteOfHour());
        e.setStartSec(start.getSecondOfMinute());
        e.setEndHour(end.getHourOfDay());
        e.setEndMin(end.getMinuteOfHour());
        e.setEndSec(end.getSecondOfMinute());
        e.setValue(new NumericValue(value));
        e.setWeekdays(List.of(Weekday.values()));
        return e;
    }

    @Test
    void scheduleGivesItsValueAndNextChangeAndTellsItsListeners() throws Exception {
        Common.timer = new RealTimeTimer();
        RuntimeManager rm = new RuntimeManager();
        Common.runtimeManager = rm;
        Providers.add(RuntimeManagerProvider.class, rm);

        // Start is two seconds ahead and aligned to a whole second, so the event's second-granular
        // times match it exactly and the first transition is still ahead when the schedule starts.
        DateTime start = new DateTime().withMillisOfSecond(0).plusSeconds(2);
        MutableScheduleVO vo = new MutableScheduleVO();
        vo.setId(1);
        vo.setDataTypeId(DataTypes.NUMERIC);
        vo.setDefaultValue(new NumericValue(0));
        vo.setEvents(List.of(event(start, start.plusSeconds(1), 7)));

        ScheduleRT rt = new ScheduleRT(vo);
        // At 1.5 seconds before start, the default 0 holds and the next change is start; at start
        // the value is 7 and the next change is one second later.
        long now = start.getMillis() - 1500;
        assertEquals(new NumericValue(0), rt.getPresentValue(now));
        assertEquals(start.getMillis(), rt.getNextChangeTime(now));
        assertEquals(new NumericValue(7), rt.getPresentValue(start.getMillis()));
        assertEquals(start.plusSeconds(1).getMillis(), rt.getNextChangeTime(start.getMillis()));

        List<String> changes = new CopyOnWriteArrayList<>();
        // The listener is added by schedule id before the schedule starts, so it sees init before
        // either change.
        rm.addScheduleListener(1, new ScheduleListener() {
            @Override
            public void scheduleInitialized() {
                changes.add("init");
            }

            @Override
            public void scheduleChanged(DataValue oldValue, DataValue newValue, long time) {
                changes.add(oldValue + "->" + newValue);
            }

            @Override
            public void scheduleTerminated() {
                changes.add("end");
            }
        });
        rm.startSchedule(vo);
        // Three entries mean init plus both transitions; stopping then adds end.
        TestHome.await("both transitions", () -> changes.size() >= 3);
        rm.stopSchedule(1);
        assertEquals(List.of("init", "0.0->7.0", "7.0->0.0", "end"), changes);
        assertEquals(0, ScheduleEventMulticaster.getListeners(null).length); // an empty chain
        Common.timer.cancel();
    }

    @Test
    void customRuleReadsBackWhatItWritesAndIsActiveOnItsDay() throws Exception {
        CustomRule rule = new CustomRule("2nd tue in mar");
        // Parsing the rule's own toString output gives back the same text.
        assertEquals("2nd tue in mar", new CustomRule(rule.toString()).toString());

        // The event runs from 10:00 to 14:00 with value 1, and its type is set to customRule.
        ScheduleEventVO e = event(new DateTime().withTime(10, 0, 0, 0), new DateTime().withTime(14, 0, 0, 0), 1);
        e.setType(ScheduleType.customRule);
        e.setCustomRule("2nd tue in mar");
        ScheduleEventRT rt = new ScheduleEventRT(e);
        DateTime day = new DateTime(2026, 3, 10, 12, 0); // the second Tuesday of March 2026
        // Noon that day is active; 15:00 falls after the 14:00 end, and a week later is the third
        // Tuesday, so both are inactive; from noon the next change is the 14:00 end.
        assertTrue(rt.isActive(day.getMillis()));
        assertFalse(rt.isActive(day.withHourOfDay(15).getMillis()));
        assertFalse(rt.isActive(day.plusDays(7).getMillis()));
        assertEquals(day.withHourOfDay(14).getMillis(), rt.nextChange(day.getMillis()));
    }
}
