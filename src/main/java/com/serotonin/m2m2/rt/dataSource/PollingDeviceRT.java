/*
 * Polls a device's data points on a fixed-rate or cron timer and counts polls that ran or were
 * skipped. beginPolling builds a timer task whose firings reach scheduleTimeout, calls the
 * superclass, then queues one immediate poll on the shared timer. scheduleTimeout marks jobThread,
 * copies the points under their lock and passes the copy to the subclass's poll; a firing that
 * arrives while jobThread is set is counted as unsuccessful. joinTermination waits on
 * terminationLock until jobThread clears, and the finally block of scheduleTimeout wakes it.
 */
package com.serotonin.m2m2.rt.dataSource;

import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.rt.dataImage.DataPointRT;
import com.serotonin.m2m2.util.timeout.TimeoutClient;
import com.serotonin.m2m2.util.timeout.TimeoutTask;
import com.serotonin.m2m2.vo.dataSource.DeviceVO;
import com.serotonin.provider.Providers;
import com.serotonin.provider.TimerProvider;
import com.serotonin.timer.CronTimerTrigger;
import com.serotonin.timer.FixedRateTrigger;
import com.serotonin.timer.TimerTask;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

abstract public class PollingDeviceRT extends DeviceRT implements TimeoutClient {
    private static final Logger logger = LogManager.getLogger(PollingDeviceRT.class.getName());
    /**
     * Default of 300000 ms (5 minutes), used only without a cron pattern.
     */
    private long pollingPeriodMillis = 300000;
    private boolean quantize;
    private String cronPattern;
    private TimerTask timerTask;
    /**
     * Non-null while scheduleTimeout is running a poll; read without a lock.
     */
    private volatile Thread jobThread;
    private Object terminationLock;
    private final AtomicLong successfulPolls = new AtomicLong();
    private final AtomicLong unsuccessfulPolls = new AtomicLong();

    public PollingDeviceRT(DeviceVO vo, DataSourceRT ds) {
        super(vo, ds);
    }

    public void setCronPattern(String cronPattern) {
        this.cronPattern = cronPattern;
    }

    public void setPollingPeriod(int periodType, int periods, boolean quantize) {
        this.pollingPeriodMillis = Common.getMillis(periodType, periods);
        this.quantize = quantize;
    }

    @Override
    public void beginPolling() {
        if (cronPattern == null) {
            // Create a regular polling timer task.
            FixedRateTrigger t;
            if (quantize)
            	//Wait until next time is evenly divisble by the pollingperiod
                t = new FixedRateTrigger(pollingPeriodMillis, System.currentTimeMillis(), true);
            else
            	//Start polling right away
                t = new FixedRateTrigger(0, pollingPeriodMillis);

            timerTask = new TimeoutTask(t, this);
        }
        else {
            // Create a polling period that uses a cron pattern.
            try {
                timerTask = new TimeoutTask(new CronTimerTrigger(cronPattern), this);
            }
            catch (ParseException e) {
                // An unparsable cron pattern makes beginPolling throw an unchecked exception
                // before polling starts.
                throw new RuntimeException(e);
            }
        }
        
        super.beginPolling();

        // This extra poll is queued in addition to the timer's own firings; if the two overlap,
        // one of them is counted as unsuccessful.
        Providers.get(TimerProvider.class).getTimer().execute(new Runnable() {
            @Override
            public void run() {
                scheduleTimeout(System.currentTimeMillis());
            }
        });
    }

    @Override
    public void terminate() {
        if (timerTask != null)
            timerTask.cancel();
        super.terminate();
    }

    @Override
    public void joinTermination() {
        // Returns at once when no poll is running.
        if (jobThread == null)
            return;

        terminationLock = new Object();

        // After each 30 s wait that still finds a poll running, the loop warns and counts tries
        // down from 10, then throws on the eleventh, roughly 330 s in all, with the polling
        // thread's stack trace.
        int tries = 10;
        Thread localThread;
        while (true) {
            synchronized (terminationLock) {
                localThread = jobThread;
                if (localThread == null)
                    return;
                try {
                    terminationLock.wait(30000);
                }
                catch (InterruptedException e) {/*Do not care*/}
                if (jobThread != null) {
                    if (tries-- <= 0) {
                        String msg = "Timeout waiting for device to stop: id=" + getVo().getId() +
                                ", type=" + getClass() + ", stackTrace=" + Arrays.toString(localThread.getStackTrace());
                        logger.error(msg);
                        throw new RuntimeException(msg);
                    }
                    logger.warn("Waiting for device to stop: id=" + getId() + ", type=" + getClass());
                }
            }
        }
    }

    //
    //
    // Status data.
    //
    public long getSuccessfulPolls() {
        return successfulPolls.get();
    }

    public void incrementSuccessfulPolls() {
        successfulPolls.incrementAndGet();
    }

    public long getUnsuccessfulPolls() {
        return unsuccessfulPolls.get();
    }

    public void incrementUnsuccessfulPolls() {
        unsuccessfulPolls.incrementAndGet();
    }

    //
    //
    // Timer task stuff
    //
    @Override
    public void scheduleTimeout(long fireTime) {
    	//Prevent multiple polling at the same time
        if (jobThread != null) {
            // The previous poll is still running, so this firing is skipped.
            unsuccessfulPolls.incrementAndGet();
            return;
        }

        try {
            jobThread = Thread.currentThread();
            // Counted before the empty check, so a device with no points still adds a successful
            // poll.
            successfulPolls.incrementAndGet();
            
            // Bail early if there are no points to poll.
            List<DataPointRT> pollPoints;
            synchronized (points) {
                // An early return still passes through finally, which clears jobThread.
                if (points.isEmpty())
                    return;
                
                // Copy the points so the poll runs outside the lock.
                pollPoints = new ArrayList<DataPointRT>(points);
            }
            
            poll(pollPoints, fireTime); //Let subclass implement
        }
        finally {
            // Runs even if poll throws, so the next firing can poll and joinTermination wakes.
            jobThread = null;
            if (terminationLock != null) {
                synchronized (terminationLock) {
                	//Notify method that polling is done
                    terminationLock.notifyAll();
                }
            }
        }
    }

    public void doPoll(final long time) {
        // Calls poll directly, bypassing the jobThread guard and both counters.
        poll(copyPoints(), time); //Let subclass implement
    }

    /**
     * Receives a copy of the points, so it can iterate them without holding the points lock.
     */
    abstract protected void poll(List<DataPointRT> points, long time);
}
