/*
 * Identifies an event of one publisher, with the publisher id as the first reference and the event
 * id as the second, such as PublisherRT's point-disabled or queue-warning constant.
 */
package com.serotonin.m2m2.rt.event.type;

/**
 * An event of a publisher; the second reference is the publisher's own event id.
 */
public class PublisherEventType extends EventType {
    private static final long serialVersionUID = 1L;

    private final int publisherId;
    private final int publisherEventTypeId;

    public PublisherEventType(int publisherId, int publisherEventTypeId) {
        this.publisherId = publisherId;
        this.publisherEventTypeId = publisherEventTypeId;
    }

    @Override
    public String getEventType() {
        return EventTypeNames.PUBLISHER;
    }

    @Override
    public int getReferenceId1() {
        return publisherId;
    }

    @Override
    public int getReferenceId2() {
        return publisherEventTypeId;
    }
}
