/*
 * Bounded FIFO of values for a publisher. add appends to the tail and trims from the head, while
 * the send side peeks with next and removes an entry after sending it. Every add or remove tells
 * the owner whether the size is over the warning limit.
 */
package com.serotonin.m2m2.rt.publish;

import java.util.concurrent.ConcurrentLinkedQueue;

import com.serotonin.m2m2.vo.publish.PublishedPointVO;

/**
 * The values a publisher still has to send, oldest first. Past the discard size the oldest are dropped; past the
 * warning size the publisher raises its queue warning, returned once the queue is short again.
 */
public class PublishQueue<T extends PublishedPointVO, V> {
    private final ConcurrentLinkedQueue<PublishQueueEntry<T, V>> queue = new ConcurrentLinkedQueue<>();
    private final PublisherRT<T> owner;
    private final int warningSize;
    private final int discardSize;

    public PublishQueue(PublisherRT<T> owner, int warningSize, int discardSize) {
        this.owner = owner;
        this.warningSize = warningSize;
        this.discardSize = discardSize;
    }

    public void add(T vo, V value) {
        queue.add(new PublishQueueEntry<>(vo, value));
        // Example: with discard size 1000 and 1000 entries queued, adding one more drops the
        // oldest, leaving 1000.
        while (queue.size() > discardSize)
            queue.poll();
        owner.setQueueWarning(queue.size() > warningSize);
    }

    /**
     * @return the oldest entry, left in the queue, or null when it is empty
     */
    public PublishQueueEntry<T, V> next() {
        return queue.peek();
    }

    public void remove(PublishQueueEntry<T, V> entry) {
        // Entries do not override equals, so only the exact entry passed in is removed.
        queue.remove(entry);
        owner.setQueueWarning(queue.size() > warningSize);
    }

    public int getSize() {
        return queue.size();
    }
}
