/*
 * Identifies whatever writes a point value by a type, an id and the annotation message stored with
 * the value. DataPointRT calls raiseRecursionFailureEvent when that source's nested sets on one
 * thread go too deep.
 */
package com.serotonin.m2m2.rt.dataImage;

import com.serotonin.m2m2.i18n.TranslatableMessage;

/**
 * What sets a point's value: a logic block, a publisher, a user.
 */
public interface SetPointSource {
    String getSetPointSourceType();

    int getSetPointSourceId();

    /**
     * @return the annotation stored with the value
     */
    TranslatableMessage getSetPointSourceMessage();

    /**
     * Called when the source's set comes back to itself through the points it sets.
     */
    void raiseRecursionFailureEvent();
}
