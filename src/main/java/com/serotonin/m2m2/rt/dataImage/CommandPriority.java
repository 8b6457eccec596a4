/*
 * Holds up to sixteen commands for one data point, one per priority, with priority 1 in slot 0
 * outranking every higher number. Adding or relinquishing calls reset, which activates the first
 * occupied slot and deactivates the rest. The active command's value reaches the point through
 * setPoint, except during relinquish, which writes the next value itself. Every slot change holds
 * the lock on the commands array.
 */
package com.serotonin.m2m2.rt.dataImage;

import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.rt.dataImage.types.DataValue;

import java.util.ArrayList;
import java.util.List;

public class CommandPriority {
    private final DataPointRT point;
    /**
     * Slot index is priority minus one; a null slot means no command at that priority.
     */
    private final PointCommand[] commands;
    // Set while relinquish activates the next command: relinquish itself writes that command's value.
    private boolean relinquishing;

    public CommandPriority(DataPointRT point) {
        this.point = point;
        commands = new PointCommand[16];
    }

    void initialize() {
        // no op
    }

    void terminate() {
        synchronized (commands) {
            for (PointCommand command : commands) {
                if (command != null)
                    command.terminate();
            }
        }
    }

    public List<PointCommandBean> getPriorities() {
        List<PointCommandBean> result = new ArrayList<>();
        synchronized (commands) {
            for (PointCommand command : commands) {
                if (command != null)
                    result.add(new PointCommandBean(command, point.getVO().getTextRenderer()));
            }
        }
        return result;
    }

    /**
     * The lowest-numbered occupied priority, which is the one reset activates, or null when every
     * slot is empty.
     */
    public Integer getPresentPriority() {
        synchronized (commands) {
            for (PointCommand command : commands) {
                if (command != null)
                    return command.getPriority();
            }
        }
        return null;
    }

    public void add(PointCommand command) {
        synchronized (commands) {
            // Priority must be 1 to 16, or the index lands outside the array and throws
            // ArrayIndexOutOfBoundsException; relinquish instead ignores such values.
            int index = getIndex(command.getPriority());

            // Terminate the current command at this priority
            if (commands[index] != null)
                commands[index].terminate();

            // Set up the command given priority
            command.setCommandPriority(this);
            commands[index] = command;
            command.initialize();

            // Re-ranks after the insert: a new lowest-numbered command displaces the active one,
            // otherwise reset notifies listeners that the active command is unchanged.
            reset();
        }
    }

    public void relinquish(int priority, long time) {
        if (priority < 1 || priority > 16)
            return;
        synchronized (commands) {
            int index = getIndex(priority);
            if (commands[index] != null) {
                PointCommand command = commands[index];
                // Read before terminate, because only removing the active command changes the
                // point's value.
                boolean active = command.isActive();

                // Null out (remove) the element
                commands[index].terminate();
                commands[index] = null;

                // Set the point to the next active command's value or the relinquish default
                PointValueTime newPvt = null;
                if (active) {
                    // While the flag is set, setPoint ignores writes made as reset activates the
                    // next command, leaving the single write below.
                    relinquishing = true;
                    PointCommand newActive = reset();
                    relinquishing = false;
                    SetPointSource source = null;
                    if (newActive == null) {
                        DataValue relDef = point.getLocator().relinquishDefault();
                        if (relDef == null)
                            newPvt = null;
                        else
                            newPvt = new PointValueTime(relDef, time);
                    } else {
                        // Example: commands at 3 and 8, relinquish 3: command 8 becomes active,
                        // and its value, stamped with the relinquish time, is written under
                        // priority 3 with command 8's source.
                        newPvt = new PointValueTime(newActive.getPvt().getValue(), time);
                        source = newActive.getSource();
                    }
                    if (newPvt != null)
                        point.setPointValue(newPvt, command.getPriority(), source, true);
                }
                // Listeners still learn of the relinquish, with null values, when a lower-ranked
                // command was removed or when there was neither a next command nor a relinquish
                // default.
                if (!active || newPvt == null) {
                    // Fire the point listeners with the point update message.
                    for (DataPointListener l : Common.runtimeManager.getDataPointListeners(point.getId())) {
                        Common.backgroundProcessing.addWorkItem(
                                point.new EventNotifyWorkItem(l, null, null, command.getPriority(), false, false, true));
                    }
                }
            }
        }
    }

    void setPoint(PointValueTime pvt, int priority, SetPointSource source) {
        if (!relinquishing)
            point.setPointValue(pvt, priority, source, false);
    }

    /**
     * Returns the command now active, or null when every slot is empty.
     */
    private PointCommand reset() {
        // Who is currently active?
        PointCommand activated = null;
        PointCommand currentlyActiveCommand = null;
        for (PointCommand command : commands) {
            if (command != null && command.isActive()) {
                currentlyActiveCommand = command;
                break;
            }
        }

        // Activate or deactivate commands
        for (PointCommand command : commands) {
            if (command != null) {
                if (activated == null) {
                    activated = command;
                    command.activate();
                } else
                    command.deactivate();
            }
        }

        // If the same command as before is active again, fire a point change to the listeners.
        if (currentlyActiveCommand == activated && activated != null) {
            for (DataPointListener l : Common.runtimeManager.getDataPointListeners(point.getId())) {
                Common.backgroundProcessing.addWorkItem(point.new EventNotifyWorkItem(l, activated.getPvt(),
                        activated.getPvt(), activated.getPriority(), false, false));
            }
        }

        return activated;
    }

    private int getIndex(int priority) {
        return priority - 1;
    }
}
