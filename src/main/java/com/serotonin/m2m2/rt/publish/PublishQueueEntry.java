/*
 * Immutable pair of a published point's settings and one value to send, held in a PublishQueue
 * until the sender removes it.
 */
package com.serotonin.m2m2.rt.publish;

import com.serotonin.m2m2.vo.publish.PublishedPointVO;

/**
 * A value waiting to be sent for a published point.
 */
public class PublishQueueEntry<T extends PublishedPointVO, V> {
    private final T vo;
    private final V value;

    public PublishQueueEntry(T vo, V value) {
        this.vo = vo;
        this.value = value;
    }

    public T getVo() {
        return vo;
    }

    public V getValue() {
        return value;
    }
}
