/*
 * Keeps in memory the active events and the events not yet acknowledged. initialize fills both
 * lists from the database, and raiseEvent, returnToNormal and acknowledgeEvent keep them in step
 * with it. Each change runs under the manager's lock. Listeners are told afterwards, outside the
 * lock.
 */
package com.serotonin.m2m2.rt;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.serotonin.m2m2.db.dao.BaseDao;
import com.serotonin.m2m2.i18n.TranslatableMessage;
import com.serotonin.m2m2.rt.event.EventInstance;
import com.serotonin.m2m2.rt.event.type.EventType;

/**
 * Raises events, returns them to normal and acknowledges them, telling its listeners each time. An event type
 * has at most one active instance: raising it again while active does nothing.
 */
public class EventManager {
    private static final Logger LOG = LogManager.getLogger(EventManager.class);

    /**
     * Copy-on-write, so listeners can be added or removed while an event is being announced.
     */
    private final List<EventManagerListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Guarded by the manager's lock, as unacknowledged is.
     */
    private final List<EventInstance> activeEvents = new ArrayList<>();
    private final List<EventInstance> unacknowledged = new ArrayList<>();
    /**
     * Ids given out while there is no event DAO count down from -1 (-1, -2, and so on). update
     * skips any id not above zero, so these events are never written to the database.
     */
    private int nextId = -1;

    /**
     * Takes up the events still active or unacknowledged in the database.
     */
    public synchronized void initialize() {
        // An event that is both active and unacknowledged goes into both lists.
        BaseDao.eventDao.getOpenEvents(e -> {
            if (!e.isAcknowledged())
                unacknowledged.add(e);
            if (e.isActive())
                activeEvents.add(e);
            return true;
        });
    }

    public void addListener(EventManagerListener l) {
        listeners.add(l);
    }

    public void removeListener(EventManagerListener l) {
        listeners.remove(l);
    }

    public EventInstance raiseEvent(EventType type, long time, boolean rtnApplicable, int alarmLevel,
            TranslatableMessage message, Map<String, Object> context) {
        EventInstance evt;
        synchronized (this) {
            // Only events that can return to normal are checked for a duplicate. A second raise of
            // an active type returns null and tells no listener, while other events are always
            // created.
            if (rtnApplicable && getActiveEvent(type) != null)
                return null;
            evt = new EventInstance(type, time, rtnApplicable, alarmLevel, message, context);
            // Audit messages are acknowledged at once with user 0 and are not added to
            // unacknowledged here, so they do not show as pending.
            if (type.isAuditMessage())
                evt.acknowledge(time, 0);
            // Events raised while the program starts, before the database is open, are kept in memory only.
            if (BaseDao.eventDao != null)
                BaseDao.eventDao.saveEvent(evt);
            else
                evt.setId(nextId--);
            if (evt.isActive())
                activeEvents.add(evt);
            if (!type.isAuditMessage())
                unacknowledged.add(evt);
        }
        LOG.info("Event raised: " + type + " " + message);
        // Every listener gets the same recipient list: all active user ids when there is a user
        // DAO, and an empty list when there is none.
        List<Integer> userIds = getUserIds(evt);
        for (EventManagerListener l : listeners)
            l.eventRaised(evt, userIds);
        return evt;
    }

    public void returnToNormal(EventType type, long time) {
        returnToNormal(type, time, 0);
    }

    /**
     * @param alarmLevel the level the event was raised at; the active event of the type is ended whatever its level
     */
    public void returnToNormal(EventType type, long time, int alarmLevel) {
        EventInstance evt;
        synchronized (this) {
            // Finds the active instance by type alone. If none is active, nothing changes and no
            // listener is told.
            evt = getActiveEvent(type);
            if (evt == null)
                return;
            activeEvents.remove(evt);
            evt.returnToNormal(time);
            update(evt);
        }
        for (EventManagerListener l : listeners)
            l.eventRTN(evt);
    }

    public EventInstance acknowledgeEvent(int eventId, long time, int userId) {
        EventInstance evt = null;
        synchronized (this) {
            // Searches only the unacknowledged events. An unknown or already acknowledged id
            // returns null and tells no listener.
            for (EventInstance e : unacknowledged) {
                if (e.getId() == eventId)
                    evt = e;
            }
            if (evt == null)
                return null;
            unacknowledged.remove(evt);
            evt.acknowledge(time, userId);
            update(evt);
        }
        for (EventManagerListener l : listeners)
            l.eventAck(evt);
        return evt;
    }

    public synchronized EventInstance getActiveEvent(EventType type) {
        for (EventInstance e : activeEvents) {
            if (e.getEventType().equals(type))
                return e;
        }
        return null;
    }

    /**
     * @return the events not yet acknowledged
     */
    public synchronized List<EventInstance> getPendingEvents() {
        // Returns a copy, so callers can walk it while events keep changing.
        return new ArrayList<>(unacknowledged);
    }

    private void update(EventInstance evt) {
        // Skips the write when there is no DAO, or when the event got a negative id before the
        // database opened.
        if (BaseDao.eventDao != null && evt.getId() > 0)
            BaseDao.eventDao.updateEvent(evt);
    }

    /**
     * @return the ids of the enabled users, who are told of every event
     */
    protected List<Integer> getUserIds(EventInstance evt) {
        return BaseDao.userDao == null ? new ArrayList<>() : BaseDao.userDao.getActiveUserIds();
    }
}
