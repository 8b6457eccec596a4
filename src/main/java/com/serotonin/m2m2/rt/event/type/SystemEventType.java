/*
 * System event identity with a subtype and one reference. It also carries an alarm level, which
 * the static helpers pass to the event manager when raising the event or returning it to normal.
 */
package com.serotonin.m2m2.rt.event.type;

import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.i18n.TranslatableMessage;

/**
 * An event of the program itself, such as a licence check.
 */
public class SystemEventType extends EventType {
    private static final long serialVersionUID = 1L;

    public static final String TYPE_LICENSE_CHECK = "LICENSE_CHECK";

    private final String systemEventType;
    private final int refId;
    /**
     * Not part of equals or hashCode, so two instances that differ only here denote the same
     * event.
     */
    private final int alarmLevel;

    public SystemEventType(String systemEventType, int refId, int alarmLevel) {
        this.systemEventType = systemEventType;
        this.refId = refId;
        this.alarmLevel = alarmLevel;
    }

    @Override
    public String getEventType() {
        return EventTypeNames.SYSTEM;
    }

    @Override
    public String getEventSubtype() {
        return systemEventType;
    }

    @Override
    public int getReferenceId1() {
        return refId;
    }

    public int getAlarmLevel() {
        return alarmLevel;
    }

    public static void raiseEvent(SystemEventType type, long time, boolean rtn, TranslatableMessage message) {
        // No context map is passed, and the level always comes from the type itself.
        Common.eventManager.raiseEvent(type, time, rtn, type.alarmLevel, message, null);
    }

    public static void returnToNormal(SystemEventType type, long time) {
        Common.eventManager.returnToNormal(type, time, type.alarmLevel);
    }
}
