/*
 * Narrows event-manager callbacks to one user. A raised event reaches the subclass only when its
 * user id list contains this listener's user id. Later eventRTN and acknowledgement callbacks
 * reach it only for event ids held in the pending set. Ids enter that set through addPendingEvents
 * or through a raised event that is not yet completed, and leave once a callback reports the event
 * completed.
 */
package com.serotonin.m2m2.rt;

import com.serotonin.m2m2.rt.event.EventInstance;

import java.util.List;
import java.util.Set;

import org.eclipse.jetty.util.ConcurrentHashSet;

public abstract class EventManagerUserListener implements EventManagerListener {
    private final int userId;
    private final Set<Integer> pendingEventIds = new ConcurrentHashSet<>();

    public EventManagerUserListener(int userId) {
        this.userId = userId;
    }

    public void addPendingEvents(List<EventInstance> pendingEvents) {
        for (EventInstance e : pendingEvents)
            pendingEventIds.add(e.getId());
    }

    @Override
    final public void eventRaised(EventInstance e, List<Integer> userIds) {
        if (userIds.contains(userId)) {
            // A completed event is still forwarded but never tracked, so no later eventRTN or
            // acknowledgement for it reaches the subclass.
            if (!e.isCompleted())
                pendingEventIds.add(e.getId());
            userEventRaised(e);
        }
    }

    abstract public void userEventRaised(EventInstance e);

    @Override
    final public void eventRTN(EventInstance e) {
        if (pendingEventIds.contains(e.getId())) {
            // The id is removed only when the event is completed; otherwise it stays pending, so
            // the acknowledgement can still get through.
            if (e.isCompleted())
                pendingEventIds.remove(e.getId());
            userEventRTN(e);
        }
    }

    abstract public void userEventRTN(EventInstance e);

    @Override
    final public void eventAck(EventInstance e) {
        if (pendingEventIds.contains(e.getId())) {
            if (e.isCompleted())
                pendingEventIds.remove(e.getId());
            userEventAck(e);
        }
    }

    abstract public void userEventAck(EventInstance e);
}
