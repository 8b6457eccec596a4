/*
 * Extends a timed value with the message of whatever set it, so the value and its annotation are
 * stored together.
 */
package com.serotonin.m2m2.rt.dataImage;

import com.serotonin.m2m2.i18n.TranslatableMessage;
import com.serotonin.m2m2.rt.dataImage.types.DataValue;

/**
 * A point value with a message naming what set it.
 */
public class AnnotatedPointValueTime extends PointValueTime {
    private static final long serialVersionUID = 1L;

    /**
     * This field is not part of equals or hashCode, which compare only time and value.
     */
    private final TranslatableMessage sourceMessage;

    public AnnotatedPointValueTime(DataValue value, long time, TranslatableMessage sourceMessage) {
        super(value, time);
        this.sourceMessage = sourceMessage;
    }

    public TranslatableMessage getSourceMessage() {
        return sourceMessage;
    }
}
