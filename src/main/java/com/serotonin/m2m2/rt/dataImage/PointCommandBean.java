/*
 * Takes a snapshot of a PointCommand for display. The fields are read once in the constructor and
 * don't follow later changes, such as the command becoming active.
 */
package com.serotonin.m2m2.rt.dataImage;

import com.serotonin.m2m2.i18n.TranslatableMessage;
import com.serotonin.m2m2.vo.TextRenderer;

/**
 * A point command as shown to a user or a script: its priority, value and source, and whether it is active.
 */
public class PointCommandBean {
    private final int priority;
    private final Object value;
    private final String renderedValue;
    private final long time;
    private final TranslatableMessage source;
    private final boolean active;

    public PointCommandBean(PointCommand command, TextRenderer renderer) {
        priority = command.getPriority();
        // The raw value as getObjectValue gives it, for example a Double for a numeric value,
        // shown beside the text the point's renderer makes of it.
        value = command.getPvt().getValue().getObjectValue();
        renderedValue = renderer.getText(command.getPvt().getValue(), 1);
        time = command.getPvt().getTime();
        // A command without a source gets a null source message.
        source = command.getSource() == null ? null : command.getSource().getSetPointSourceMessage();
        active = command.isActive();
    }

    public int getPriority() {
        return priority;
    }

    public Object getValue() {
        return value;
    }

    public String getRenderedValue() {
        return renderedValue;
    }

    public long getTime() {
        return time;
    }

    public TranslatableMessage getSource() {
        return source;
    }

    public boolean isActive() {
        return active;
    }
}
