/*
 * Combines schedule listeners into a binary tree of pairs that itself acts as one listener. Each
 * event goes to first and then to second, so listeners run left to right in the order they were
 * added. add and the static remove return a new root and never change an existing node, and a null
 * root means no listeners.
 */
package com.serotonin.m2m2.rt.schedule;

import com.serotonin.m2m2.rt.dataImage.types.DataValue;

public class ScheduleEventMulticaster implements ScheduleListener {
    protected final ScheduleListener first;
    protected final ScheduleListener second;

    protected ScheduleEventMulticaster(ScheduleListener first, ScheduleListener second) {
        this.first = first;
        this.second = second;
    }

    /**
     * Matching is by identity. Example: for the tree ((a, b), c), removing a rebuilds the left
     * side as b and returns the new pair (b, c).
     */
    protected ScheduleListener remove(ScheduleListener oldl) {
        if (oldl == first)
            return second;
        if (oldl == second)
            return first;
        ScheduleListener a2 = remove(first, oldl);
        ScheduleListener b2 = remove(second, oldl);
        if (a2 == first && b2 == second) {
            return this; // it's not here
        }
        return add(a2, b2);
    }

    public static ScheduleListener add(ScheduleListener first, ScheduleListener second) {
        // A null side collapses to the other, so adding to no listeners gives back the listener
        // itself.
        if (first == null)
            return second;
        if (second == null)
            return first;
        return new ScheduleEventMulticaster(first, second);
    }

    public static ScheduleListener remove(ScheduleListener l, ScheduleListener oldl) {
        if (l == oldl || l == null) {
            return null;
        }
        else if (l instanceof ScheduleEventMulticaster) {
            return ((ScheduleEventMulticaster) l).remove(oldl);
        }
        else {
            return l; // it's not here
        }
    }

    private static int getListenerCount(ScheduleListener l) {
        if (l instanceof ScheduleEventMulticaster) {
            ScheduleEventMulticaster mc = (ScheduleEventMulticaster) l;
            return getListenerCount(mc.first) + getListenerCount(mc.second);
        }
        else
            return l == null ? 0 : 1;
    }

    /**
     * Fills array from index in depth-first order and returns the next free index; a leaf that is
     * not an instance of the array's component type, such as null, is skipped.
     */
    private static int populateListenerArray(ScheduleListener[] array, ScheduleListener l, int index) {
        if (l instanceof ScheduleEventMulticaster) {
            ScheduleEventMulticaster mc = (ScheduleEventMulticaster) l;
            int lhs = populateListenerArray(array, mc.first, index);
            return populateListenerArray(array, mc.second, lhs);
        }
        else if (array.getClass().getComponentType().isInstance(l)) {
            array[index] = l;
            return index + 1;
        }
        else
            return index;
    }

    public static ScheduleListener[] getListeners(ScheduleListener l) {
        // The count sizes the array exactly before it is filled.
        int n = getListenerCount(l);
        ScheduleListener[] result = new ScheduleListener[n];
        populateListenerArray(result, l, 0);
        return result;
    }

    //
    // /
    // / Implementation
    // /
    //
    @Override
    public void scheduleInitialized() {
        first.scheduleInitialized();
        second.scheduleInitialized();
    }

    @Override
    public void scheduleChanged(DataValue oldValue, DataValue newValue, long time) {
        // If the first listener throws, the second is not called.
        first.scheduleChanged(oldValue, newValue, time);
        second.scheduleChanged(oldValue, newValue, time);
    }

    @Override
    public void scheduleTerminated() {
        first.scheduleTerminated();
        second.scheduleTerminated();
    }
}
