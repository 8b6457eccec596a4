/*
 * Writes events raised by the event manager to the events table and reads them back for it.
 * saveEvent inserts an event and stores the generated id. updateEvent later rewrites only the
 * return-to-normal and acknowledgement columns. Both take those values from rtnTs and ackTs, so an
 * unfinished state is stored as NULL. Reads go through getEvents, which streams rows to a callback
 * in activeTs order and rebuilds each EventInstance in mapEvent, choosing the event type class
 * from typeName.
 */
package com.serotonin.m2m2.db.dao;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.serotonin.m2m2.i18n.TranslatableMessage;
import com.serotonin.m2m2.i18n.TranslatableMessageParseException;
import com.serotonin.m2m2.rt.event.EventInstance;
import com.serotonin.m2m2.rt.event.type.AuditEventType;
import com.serotonin.m2m2.rt.event.type.DataPointEventType;
import com.serotonin.m2m2.rt.event.type.EventType;
import com.serotonin.m2m2.rt.event.type.EventType.EventTypeNames;
import com.serotonin.m2m2.rt.event.type.PublisherEventType;
import com.serotonin.m2m2.rt.event.type.SystemEventType;

/**
 * Events: their type (name, subtype, two references), times, alarm level and message. The EventManager saves
 * each event it raises and updates it when it returns to normal or is acknowledged.
 */
public class EventDao extends BaseDao {
    private static final Logger LOG = LogManager.getLogger(EventDao.class);

    /**
     * Receives the events one by one; returning false stops the reading.
     */
    public interface EventCallback {
        /**
         * Return false to stop the reading after this event; rows not yet read are never mapped.
         */
        boolean event(EventInstance e);
    }

    EventDao() {
    }

    /**
     * Inserts the event and sets its id.
     */
    public void saveEvent(EventInstance e) {
        EventType type = e.getEventType();
        // rtnApplicable is stored as a character through boolToChar. A null message, an unset
        // return and an unset acknowledgement are stored as NULL.
        e.setId(ejt.doInsert("INSERT INTO events (typeName, subtypeName, typeRef1, typeRef2, activeTs, rtnApplicable, "
                + "rtnTs, alarmLevel, message, ackTs, ackUserId) VALUES (?,?,?,?,?,?,?,?,?,?,?)",
                new Object[] { type.getEventType(), type.getEventSubtype(), type.getReferenceId1(),
                        type.getReferenceId2(), e.getActiveTimestamp(), boolToChar(e.isRtnApplicable()), rtnTs(e),
                        e.getAlarmLevel(), e.getMessage() == null ? null : e.getMessage().serialize(), ackTs(e),
                        e.isAcknowledged() ? e.getAcknowledgedByUserId() : null }));
    }

    /**
     * Stores the event's return to normal and acknowledgement.
     */
    public void updateEvent(EventInstance e) {
        // Only the three changing columns are written; type, times and message keep what saveEvent
        // stored. It needs the id that saveEvent set.
        ejt.update("UPDATE events SET rtnTs=?, ackTs=?, ackUserId=? WHERE id=?", new Object[] { rtnTs(e), ackTs(e),
                e.isAcknowledged() ? e.getAcknowledgedByUserId() : null, e.getId() });
    }

    private static Long rtnTs(EventInstance e) {
        // NULL until the event has returned to normal. For example: an active event gives null; an
        // inactive one with rtnApplicable gives its return time; with rtnApplicable false it is
        // null even when inactive.
        return e.isRtnApplicable() && !e.isActive() ? e.getRtnTimestamp() : null;
    }

    private static Long ackTs(EventInstance e) {
        // NULL while unacknowledged, which is what the 'ackTs IS NULL' condition of
        // getPendingEvents selects.
        return e.isAcknowledged() ? e.getAcknowledgedTimestamp() : null;
    }

    /**
     * Hands the unacknowledged events, oldest first, to the callback. Events of a type this program has no class
     * for are left out.
     */
    public void getPendingEvents(EventCallback cb) {
        getEvents("ackTs IS NULL", cb);
    }

    /**
     * Hands the events still active, acknowledged or not, and the unacknowledged ones, oldest first, to the
     * callback.
     */
    public void getOpenEvents(EventCallback cb) {
        // The placeholder gets boolToChar(true) so it matches the character saveEvent stores for
        // rtnApplicable.
        getEvents("ackTs IS NULL OR (rtnApplicable=? AND rtnTs IS NULL)", cb, boolToChar(true));
    }

    private void getEvents(String where, EventCallback cb, Object... args) {
        // where is pasted into the SQL and args fill its placeholders in order. Ordering by id
        // after activeTs gives events with the same start time a fixed order.
        ejt.query("SELECT id, typeName, subtypeName, typeRef1, typeRef2, activeTs, rtnApplicable, rtnTs, alarmLevel, "
                + "message, ackTs, ackUserId FROM events WHERE " + where + " ORDER BY activeTs, id", (ResultSet rs) -> {
                    while (rs.next()) {
                        EventInstance e = mapEvent(rs);
                        // A null from mapEvent (unknown typeName) is skipped without calling the
                        // callback; a false from the callback ends the loop.
                        if (e != null && !cb.event(e))
                            break;
                    }
                    // The extractor has nothing to return; results reach the caller only through
                    // the callback.
                    return null;
                }, args);
    }

    private EventInstance mapEvent(ResultSet rs) throws SQLException {
        String typeName = rs.getString(2);
        String subtype = rs.getString(3);
        // getInt gives 0 for a NULL reference column.
        int ref1 = rs.getInt(4);
        int ref2 = rs.getInt(5);
        int alarmLevel = rs.getInt(9);
        EventType type;
        // Each type class takes its own subset of columns. System events take the subtype, the
        // first reference and the alarm level; publisher and data point events take the two
        // references; audit events take the subtype and both references.
        if (EventTypeNames.SYSTEM.equals(typeName))
            type = new SystemEventType(subtype, ref1, alarmLevel);
        else if (EventTypeNames.PUBLISHER.equals(typeName))
            type = new PublisherEventType(ref1, ref2);
        else if (EventTypeNames.DATA_POINT.equals(typeName))
            type = new DataPointEventType(ref1, ref2);
        else if (EventTypeNames.AUDIT.equals(typeName))
            type = new AuditEventType(subtype, ref1, ref2);
        else
            return null;

        TranslatableMessage message;
        try {
            message = TranslatableMessage.deserialize(rs.getString(10));
        } catch (TranslatableMessageParseException ex) {
            LOG.warn("Unreadable message of event " + rs.getInt(1), ex);
            // An unparsable message is kept as its raw text inside a common.default message, so
            // the event still loads.
            message = new TranslatableMessage("common.default", rs.getString(10));
        }
        // Built from activeTs, rtnApplicable and the alarm level; the return and the
        // acknowledgement are applied after it from their columns.
        EventInstance e = new EventInstance(type, rs.getLong(6), charToBool(rs.getString(7)), alarmLevel, message,
                null);
        e.setId(rs.getInt(1));
        long rtnTs = rs.getLong(8);
        // wasNull tells a NULL rtnTs from a stored 0, since getLong returns 0 for both. NULL
        // leaves the event active.
        if (!rs.wasNull())
            e.returnToNormal(rtnTs);
        long ackTs = rs.getLong(11);
        if (!rs.wasNull())
            e.acknowledge(ackTs, rs.getInt(12));
        return e;
    }
}
