/*
 * Callbacks for an event being raised (with the ids of users it concerns), for eventRTN and for
 * acknowledgement.
 */
package com.serotonin.m2m2.rt;

import com.serotonin.m2m2.rt.event.EventInstance;

import java.util.List;

public interface EventManagerListener {
    void eventRaised(EventInstance evt, List<Integer> userIds);

    void eventRTN(EventInstance evt);

    void eventAck(EventInstance evt);
}
