/*
 * Raises audit events that record an object being created, modified or deleted. Each public raise
 * method collects translatable property lines from the object: all of its properties for a create
 * or delete, or only the differences between two states for a modify. The shared private
 * raiseEvent then builds an AuditEventType and a message from those lines and hands both to the
 * event manager. An instance stores the audit subtype, uses the change kind as its first reference
 * and the object's id as its second, so each kind of change to each object is a separate event
 * type.
 */
package com.serotonin.m2m2.rt.event.type;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.i18n.TranslatableMessage;
import com.serotonin.m2m2.util.ChangeComparableObject;
import com.serotonin.m2m2.vo.Identifiable;

/**
 * Records that an object was added, changed or deleted, with its properties or their changes.
 */
public class AuditEventType extends EventType {
    private static final long serialVersionUID = 1L;

    /**
     * These values become the first reference id, so a create and a delete of the same object
     * never compare equal as event types.
     */
    public static final int CHANGE_TYPE_CREATE = 1;
    public static final int CHANGE_TYPE_MODIFY = 2;
    public static final int CHANGE_TYPE_DELETE = 3;

    private final String auditEventType;
    private final int changeType;
    private final int referenceId;

    public AuditEventType(String auditEventType, int changeType, int referenceId) {
        this.auditEventType = auditEventType;
        this.changeType = changeType;
        this.referenceId = referenceId;
    }

    @Override
    public String getEventType() {
        return EventTypeNames.AUDIT;
    }

    @Override
    public String getEventSubtype() {
        return auditEventType;
    }

    @Override
    public int getReferenceId1() {
        return changeType;
    }

    @Override
    public int getReferenceId2() {
        return referenceId;
    }

    @Override
    public boolean isAuditMessage() {
        return true;
    }

    public static void raiseAddedEvent(String auditEventType, ChangeComparableObject<?> o) {
        List<TranslatableMessage> list = new ArrayList<>();
        o.addProperties(list);
        raiseEvent(CHANGE_TYPE_CREATE, auditEventType, o, "event.audit.added", list);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static void raiseChangedEvent(String auditEventType, ChangeComparableObject from, ChangeComparableObject to) {
        List<TranslatableMessage> list = new ArrayList<>();
        // Fills list with one message for each property that differs between from and to.
        to.addPropertyChanges(list, from);
        // Nothing changed: nothing to record.
        if (!list.isEmpty())
            raiseEvent(CHANGE_TYPE_MODIFY, auditEventType, to, "event.audit.changed", list);
    }

    public static void raiseDeletedEvent(String auditEventType, ChangeComparableObject<?> o) {
        List<TranslatableMessage> list = new ArrayList<>();
        o.addProperties(list);
        raiseEvent(CHANGE_TYPE_DELETE, auditEventType, o, "event.audit.deleted", list);
    }

    private static void raiseEvent(int changeType, String auditEventType, ChangeComparableObject<?> o, String key,
            List<TranslatableMessage> props) {
        // Objects without an id are recorded under id 0, so all of them share one event type per
        // subtype and change kind.
        int id = o instanceof Identifiable ? ((Identifiable) o).getId() : 0;
        Map<String, Object> context = new HashMap<>();
        context.put("properties", props);
        // Raised with return-to-normal off and alarm level 1; the message holds the object's type
        // name and id, and the context holds the property lines.
        Common.eventManager.raiseEvent(new AuditEventType(auditEventType, changeType, id), Common.now(), false, 1,
                new TranslatableMessage(key, new TranslatableMessage(o.getTypeKey()), id), context);
    }
}
