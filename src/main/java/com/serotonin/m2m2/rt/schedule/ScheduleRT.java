/*
 * Runs one schedule. Its events are checked in list order to find the value in force, and a
 * timeout is set for the soonest change any event reports. When that timeout fires, the value at
 * the fire time is recomputed, the runtime manager's schedule listeners are told if it differs
 * from the last value, and the next timeout is set from the fire time. A schedule with no future
 * change is marked as faulted, and terminate stops further timeouts.
 */
package com.serotonin.m2m2.rt.schedule;

import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.DataTypes;
import com.serotonin.m2m2.i18n.TranslatableException;
import com.serotonin.m2m2.rt.RuntimeManagerProvider;
import com.serotonin.m2m2.rt.dataImage.types.DataValue;
import com.serotonin.m2m2.rt.dataSource.EntityRT;
import com.serotonin.m2m2.rt.dataSource.RunStatus;
import com.serotonin.m2m2.util.timeout.TimeoutClient;
import com.serotonin.m2m2.util.timeout.TimeoutTask;
import com.serotonin.m2m2.vo.schedule.ScheduleEventVO;
import com.serotonin.m2m2.vo.schedule.ScheduleVO;
import com.serotonin.provider.Providers;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ScheduleRT extends EntityRT implements TimeoutClient {
    public static String getPrettyValue(DataValue value, int dataTypeId, List<String> enumeration) {
        if (value == null)
            return "";
        // Enumerated values are shown by their label
        if (dataTypeId == DataTypes.MULTISTATE)
            return enumeration.get(value.getIntegerValue());
        return value.toString();
    }

    private final ScheduleVO vo;
    private final List<ScheduleEventRT> events = new ArrayList<ScheduleEventRT>();
    private TimeoutTask timeout;
    private boolean terminated;
    /**
     * The last value reported, set by initialize and compared against on each timeout.
     */
    private DataValue presentValue;

    public ScheduleRT(ScheduleVO vo) {
        this.vo = vo;
        for (ScheduleEventVO evo : vo.getEvents())
            events.add(new ScheduleEventRT(evo));
    }

    public int getId() {
        return vo.getId();
    }

    @Override
    public void initialize() throws TranslatableException {
        super.initialize();

        long now = Common.now();

        reschedule(now);
        presentValue = getPresentValue(now);
    }

    @Override
    public void terminate() {
        super.terminate();

        synchronized (this) {
            terminated = true;
            if (timeout != null)
                timeout.cancel();
        }
    }

    public DataValue getPresentValue() {
        return getPresentValue(Common.now());
    }

    public DataValue getPresentValue(long now) {
        // When events overlap, the first active event in list order wins; with none active, the
        // default value applies.
        for (ScheduleEventRT ert : events) {
            if (ert.isActive(now))
                return ert.getValue();
        }
        return vo.getDefaultValue();
    }

    public String getPrettyPresentValue() {
        return getPrettyValue(getPresentValue(), vo.getDataTypeId(), vo.getEnumeration());
    }

    public long getNextChangeTime() {
        return getNextChangeTime(Common.now());
    }

    public long getNextChangeTime(long now) {
        // Example: events changing next at 08:00 and 17:00 give 08:00; with no events, or none
        // with a future change, Long.MAX_VALUE remains.
        long next = Long.MAX_VALUE;
        long t;

        for (ScheduleEventRT ert : events) {
            t = ert.nextChange(now);
            if (next > t)
                next = t;
        }

        return next;
    }

    @Override
    public void scheduleTimeout(long fireTime) {
        DataValue oldValue = presentValue;
        DataValue newValue = getPresentValue(fireTime);
        presentValue = newValue;

        if (!DataValue.isEqual(oldValue, newValue)) {
            ScheduleListener l = Providers.get(RuntimeManagerProvider.class).getRuntimeManager()
                    .getScheduleListeners(getId());
            if (l != null)
                l.scheduleChanged(oldValue, newValue, fireTime);
        }

        // Rescheduling from fireTime rather than the current clock means the next change is
        // searched for after the moment just handled.
        reschedule(fireTime);
    }

    private void reschedule(long time) {
        long next = getNextChangeTime(time);
        // The lock pairs with terminate, so no new timeout is created once the pending one has
        // been cancelled.
        synchronized (this) {
            // A terminated schedule sets no new timeout.
            if (terminated)
                return;
            if (next == Long.MAX_VALUE) {
                fault(time, "schedule.noNextTime");
                setRunStatus(RunStatus.FAULT);
                timeout = null;
            }
            else
                timeout = new TimeoutTask(new Date(next), this);
        }
    }
}
