/*
 * Base of every event identity. Subclasses supply a type name and, optionally, a subtype and two
 * integer references, and equals, hashCode and toString here are built only from those four
 * values. Anything else a subclass holds, such as an alarm level, plays no part in whether two
 * types match.
 */
package com.serotonin.m2m2.rt.event.type;

import java.io.Serializable;
import java.util.Objects;

/**
 * What an event is about: a type name, a subtype and up to two reference ids. Two event types with the same
 * fields denote the same event, so a return to normal finds the active event it ends.
 */
abstract public class EventType implements Serializable {
    private static final long serialVersionUID = 1L;

    public interface EventTypeNames {
        String DATA_POINT = "DATA_POINT";
        String DATA_SOURCE = "DATA_SOURCE";
        String SYSTEM = "SYSTEM";
        String PUBLISHER = "PUBLISHER";
        String AUDIT = "AUDIT";
    }

    abstract public String getEventType();

    public String getEventSubtype() {
        return null;
    }

    public int getReferenceId1() {
        return 0;
    }

    public int getReferenceId2() {
        return 0;
    }

    /**
     * Audit messages record a change; they are never active and never returned to normal.
     */
    public boolean isAuditMessage() {
        return false;
    }

    @Override
    public boolean equals(Object o) {
        // The classes must match exactly, so instances of different subclasses never match, even
        // when their fields are equal.
        if (o == null || o.getClass() != getClass())
            return false;
        EventType that = (EventType) o;
        return getEventType().equals(that.getEventType()) && Objects.equals(getEventSubtype(), that.getEventSubtype())
                && getReferenceId1() == that.getReferenceId1() && getReferenceId2() == that.getReferenceId2();
    }

    @Override
    public int hashCode() {
        return Objects.hash(getEventType(), getEventSubtype(), getReferenceId1(), getReferenceId2());
    }

    @Override
    public String toString() {
        // Example: a SystemEventType with subtype LICENSE_CHECK and reference 3 prints
        // SYSTEM/LICENSE_CHECK(3,0); a null subtype drops the slash part.
        return getEventType() + (getEventSubtype() == null ? "" : "/" + getEventSubtype()) + "(" + getReferenceId1()
                + "," + getReferenceId2() + ")";
    }
}
