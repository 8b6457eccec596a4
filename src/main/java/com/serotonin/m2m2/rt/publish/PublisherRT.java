/*
 * Runtime base of a publisher. initialize(SendThread) starts the send thread, creates one
 * PublishedPointRT per configured point and checks for disabled points. If snapshots are on, it
 * also schedules a task that re-queues every enabled point's present value each period. Values
 * flow from PublishedPointRT through publish into the PublishQueue, and the queue reports its size
 * back through setQueueWarning. Two publisher event types, point-disabled and queue-size warning,
 * are raised and returned to normal as these conditions change, and terminate stops everything in
 * reverse order.
 */
package com.serotonin.m2m2.rt.publish;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.i18n.TranslatableMessage;
import com.serotonin.m2m2.rt.dataImage.PointValueTime;
import com.serotonin.m2m2.rt.event.type.EventType;
import com.serotonin.m2m2.rt.event.type.PublisherEventType;
import com.serotonin.m2m2.util.timeout.TimeoutTask;
import com.serotonin.m2m2.vo.publish.PublishedPointVO;
import com.serotonin.m2m2.vo.publish.PublisherVO;
import com.serotonin.timer.FixedRateTrigger;

/**
 * A running publisher: its points' new values go into its queue, which its send thread drains. With snapshots
 * on, every point's present value is queued each snapshot period.
 */
abstract public class PublisherRT<T extends PublishedPointVO> {
    /**
     * Event ids used as the second reference of this publisher's PublisherEventType instances.
     */
    public static final int POINT_DISABLED_EVENT = 1;
    public static final int QUEUE_SIZE_WARNING_EVENT = 2;

    private final PublisherVO<T> vo;
    protected final PublishQueue<T, PointValueTime> queue;
    protected final List<PublishedPointRT<T>> pointRTs = new ArrayList<>();
    private final EventType queueWarningEvent;
    private final EventType pointDisabledEvent;
    private SendThread sendThread;
    private TimeoutTask snapshotTask;
    /**
     * The last warning state passed on to the event manager, guarded by this object's lock.
     */
    private boolean queueWarning;

    public PublisherRT(PublisherVO<T> vo) {
        this.vo = vo;
        queue = new PublishQueue<>(this, vo.getQueueWarningSize(), vo.getQueueDiscardSize());
        queueWarningEvent = new PublisherEventType(vo.getId(), QUEUE_SIZE_WARNING_EVENT);
        pointDisabledEvent = new PublisherEventType(vo.getId(), POINT_DISABLED_EVENT);
    }

    abstract public void initialize();

    protected void initialize(SendThread sendThread) {
        // The send thread starts before any point listener exists, so even the first published
        // value can wake it.
        this.sendThread = sendThread;
        sendThread.initialize();
        for (T p : vo.getPoints())
            pointRTs.add(new PublishedPointRT<>(p, this));
        checkForDisabledPoints();
        if (vo.isSendSnapshot()) {
            // Period length in milliseconds, computed from the configured period type and count.
            long period = Common.getMillis(vo.getSnapshotSendPeriodType(), vo.getSnapshotSendPeriods());
            snapshotTask = new TimeoutTask(new FixedRateTrigger(period, period), fireTime -> sendSnapshot());
        }
    }

    public void terminate() {
        // Shutdown runs in reverse order: snapshots stop first, then point values, then the send
        // thread is stopped and waited for. Both events are returned to normal last so that
        // neither stays active.
        if (snapshotTask != null)
            snapshotTask.cancel();
        for (PublishedPointRT<T> rt : pointRTs)
            rt.terminate();
        if (sendThread != null) {
            sendThread.terminate();
            sendThread.joinTermination();
        }
        long now = Common.now();
        Common.eventManager.returnToNormal(pointDisabledEvent, now);
        Common.eventManager.returnToNormal(queueWarningEvent, now);
    }

    public int getId() {
        return vo.getId();
    }

    public PublisherVO<T> getVo() {
        return vo;
    }

    void publish(T point, PointValueTime newValue) {
        queue.add(point, newValue);
        // Null before initialize, in which case values are only queued.
        if (sendThread != null)
            sendThread.wakeup();
    }

    private void sendSnapshot() {
        for (PublishedPointRT<T> rt : pointRTs) {
            if (rt.isPointEnabled()) {
                PointValueTime pvt = Common.runtimeManager.getDataPoint(rt.getVo().getDataPointId()).getPointValue();
                // A point with no value yet is skipped.
                if (pvt != null)
                    publish(rt.getVo(), pvt);
            }
        }
    }

    /**
     * A published point's data point started.
     */
    protected void pointInitialized(PublishedPointRT<T> rt) {
        checkForDisabledPoints();
    }

    /**
     * A published point's data point stopped.
     */
    protected void pointTerminated(PublishedPointRT<T> rt) {
        checkForDisabledPoints();
    }

    private void checkForDisabledPoints() {
        int disabled = 0;
        for (PublishedPointRT<T> rt : pointRTs) {
            if (!rt.isPointEnabled())
                disabled++;
        }
        // Example: with three points and one stopped, the event is raised with count 1; once all
        // three run again, it is returned to normal.
        if (disabled > 0)
            Common.eventManager.raiseEvent(pointDisabledEvent, Common.now(), true,
                    vo.getAlarmLevel(POINT_DISABLED_EVENT, 2),
                    new TranslatableMessage("event.publish.pointMissing", disabled), createEventContext());
        else
            Common.eventManager.returnToNormal(pointDisabledEvent, Common.now());
    }

    synchronized void setQueueWarning(boolean warning) {
        // Only a change of state acts. With warning size 100, the add that makes 101 raises the
        // event once, later adds do nothing, and the remove that brings it back to 100 returns it
        // to normal.
        if (warning == queueWarning)
            return;
        queueWarning = warning;
        if (warning)
            Common.eventManager.raiseEvent(queueWarningEvent, Common.now(), true,
                    vo.getAlarmLevel(QUEUE_SIZE_WARNING_EVENT, 2),
                    new TranslatableMessage("event.publish.queueSize", queue.getSize()), createEventContext());
        else
            Common.eventManager.returnToNormal(queueWarningEvent, Common.now());
    }

    protected Map<String, Object> createEventContext() {
        Map<String, Object> context = new HashMap<>();
        context.put("publisher", vo);
        return context;
    }
}
