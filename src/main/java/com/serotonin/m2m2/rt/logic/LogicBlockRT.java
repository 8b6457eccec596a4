/*
 * Runs one logic block's compiled script against the data points and schedules it references,
 * exposing each one to the script engine as a named variable. initialize resolves the references
 * into listeners and an optional cron task. Trigger inputs and cron firings go through
 * executeOrDelay, which either runs execute at once or merges triggers into one delayed run.
 * execute holds the write lock of executionLock while the script runs, and listeners hold its read
 * lock while they add or remove context variables, so context changes and executions never
 * overlap. After each run the reference variables are converted to haystack values for
 * addTagOuputs, and script writes to settable points go out through SetCallback with CommandSource
 * as their source.
 */
package com.serotonin.m2m2.rt.logic;

import com.serotonin.io.NullWriter;
import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.db.dao.BaseDao;
import com.serotonin.m2m2.i18n.TranslatableException;
import com.serotonin.m2m2.i18n.TranslatableMessage;
import com.serotonin.m2m2.rt.dataImage.DataPointListener;
import com.serotonin.m2m2.rt.dataImage.DataPointRT;
import com.serotonin.m2m2.rt.dataImage.IDataPointValueSource;
import com.serotonin.m2m2.rt.dataImage.PointCommand;
import com.serotonin.m2m2.rt.dataImage.PointCommandBean;
import com.serotonin.m2m2.rt.dataImage.PointValueTime;
import com.serotonin.m2m2.rt.dataImage.SetPointSource;
import com.serotonin.m2m2.rt.dataImage.types.DataValue;
import com.serotonin.m2m2.rt.dataSource.EntityRT;
import com.serotonin.m2m2.rt.schedule.ScheduleListener;
import com.serotonin.m2m2.rt.schedule.ScheduleRT;
import com.serotonin.m2m2.rt.script.AbstractWrapper;
import com.serotonin.m2m2.rt.script.PointValueSetter;
import com.serotonin.m2m2.rt.script.ResultTypeException;
import com.serotonin.m2m2.rt.script.ScriptError;
import com.serotonin.m2m2.rt.script.ScriptUtils;
import com.serotonin.m2m2.rt.script.WrapperContext;
import com.serotonin.m2m2.util.timeout.TimeoutClient;
import com.serotonin.m2m2.util.timeout.TimeoutTask;
import com.serotonin.m2m2.vo.DataPointVO;
import com.serotonin.m2m2.vo.logic.LogLevel;
import com.serotonin.m2m2.vo.logic.LogicBlockReference;
import com.serotonin.m2m2.vo.logic.LogicBlockVO;
import com.serotonin.m2m2.vo.schedule.ScheduleVO;
import com.serotonin.m2m2.vo.tag.TagUtils;
import com.serotonin.m2m2.vo.tag.Taggable;
import com.serotonin.timer.CronTimerTrigger;
import com.serotonin.timer.TimerTask;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.script.CompiledScript;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;

import org.haystack.HDictBuilder;
import org.haystack.tagval.HBool;
import org.haystack.tagval.HNum;
import org.haystack.tagval.HStr;
import org.haystack.tagval.HVal;

public class LogicBlockRT extends EntityRT {
    /**
     * Scripts reach the block's log through a variable with this name.
     */
    public static final String LOG_CONTEXT_KEY = "LOG";
    final LogicBlockVO vo;

    // Scripting
    final ScriptEngine scriptEngine;
    /**
     * Assigned in initialize and null before that, so execute must not run until initialize has;
     * terminate checks for null before closing it.
     */
    private LogicBlockLog scriptLog;
    /**
     * Compiled once in the constructor and reused by every execution, so script text changes need
     * a new instance.
     */
    private final CompiledScript compiledScript;

    private final int executionDelay;
    /**
     * The write lock lets only one script execution run at a time. The read lock is taken when a
     * listener changes the engine context, so that change waits for any running execution and an
     * execution waits for it.
     */
    final ReentrantReadWriteLock executionLock = new ReentrantReadWriteLock();
    final SetCallback setCallback = new SetCallback();
    final CommandSource commandSource = new CommandSource();

    /**
     * One listener per reference that resolved to a data point or schedule; terminate unregisters
     * each of them.
     */
    private final List<InputListener> listeners = new ArrayList<>();
    private TimerTask cronTask;
    private final ExecutionDelayTimeout executionDelayTimeout;
    /**
     * Non-null while a delayed run is pending; read and written only while synchronized on
     * executionDelayTimeout.
     */
    TimeoutTask executionDelayTask;
    /**
     * Guarded by its own monitor; refilled after every execution and read by addTagOuputs.
     */
    private final Map<String, HVal> tagOutputs = new HashMap<>();
    /**
     * Counts only runs that finished without a ScriptError; it is reported in the status messages.
     */
    private int executions;

    public LogicBlockRT(LogicBlockVO vo) {
        this.vo = vo;
        scriptEngine = ScriptUtils.newEngine();
        ScriptUtils.prepareEngine(scriptEngine);
        // Anything the script prints is discarded; logging goes through LOG instead.
        scriptEngine.getContext().setWriter(new PrintWriter(new NullWriter()));

        try {
            ScriptUtils.executeGlobalScripts(scriptEngine);
            compiledScript = ScriptUtils.compile(scriptEngine, vo.getScript());
        } catch (ScriptError e) {
            // A compile or global script error stops construction, so an instance never holds a
            // broken script.
            throw new RuntimeException(e);
        }

        // Converts the configured seconds to the millisecond delay the timeout task takes, e.g. 5
        // seconds gives 5000.
        executionDelay = vo.getExecutionDelaySeconds() * 1000; // in millis
        executionDelayTimeout = new ExecutionDelayTimeout();
    }

    @Override
    public void initialize() throws TranslatableException {
        super.initialize();

        // Open the log
        PrintWriter out;
        // With log level none the log writes to a discard writer; otherwise each block has its own
        // file, and opening it with PrintWriter truncates any earlier contents.
        if (vo.getLogLevel() == LogLevel.none)
            out = new PrintWriter(new NullWriter());
        else {
            File file = getLogFile(vo.getName(), vo.getId());
            try {
                out = new PrintWriter(file);
            } catch (IOException e) {
                throw new TranslatableException(
                        new TranslatableMessage("logic.logError.open", file.getPath(), e.getMessage()), e);
            }
        }

        scriptLog = new LogicBlockLog(out, vo.getLogLevel());

        // Put into the engine only after the log exists, so the script always finds a usable LOG.
        scriptEngine.put(LOG_CONTEXT_KEY, scriptLog);

        scriptLog.info("Logic block started");

        boolean hasTrigger = false;
        Taggable taggable;

        // Process the references
        for (LogicBlockReference ref : vo.getReferences()) {
            // References that do not resolve are skipped and cannot count as triggers; a resolved
            // type other than data point or schedule stops initialization.
            taggable = BaseDao.tagDao.getTaggable(ref.getReference());
            if (taggable != null) {
                if (taggable instanceof DataPointVO)
                    listeners.add(new InputPointListener(taggable.getId(), ref.getVarName(), ref.isTrigger()));
                else if (taggable instanceof ScheduleVO)
                    listeners.add(new InputScheduleListener(taggable.getId(), ref.getVarName(), ref.isTrigger()));
                else
                    throw new RuntimeException("Unhandled reference type: " + taggable.getClass().getName());
            }
            if (taggable != null && ref.isTrigger())
                hasTrigger = true;
        }

        // Set up the schedule
        if (vo.isScheduled()) {
            try {
                // Each cron firing goes through executeOrDelay, so scheduled runs obey the
                // execution delay too. An invalid pattern stops initialization.
                cronTask = new TimeoutTask(new CronTimerTrigger(vo.getCronPattern()), new CronTimeout());
                hasTrigger = true;
            } catch (ParseException e) {
                throw new RuntimeException(e);
            }
        }

        // A block with no resolved trigger and no schedule would never run; this records a fault,
        // and initialization still completes.
        if (!hasTrigger)
            fault(System.currentTimeMillis(), "logic.noTrigger");
    }

    /**
     * Timers are cancelled first so no new delayed run starts. The write lock then waits for a
     * running execution before the listeners are removed, and the bindings are cleared last.
     */
    @Override
    public void terminate() {
        super.terminate();
        if (cronTask != null)
            cronTask.cancel();
        synchronized (executionDelayTimeout) {
            if (executionDelayTask != null)
                executionDelayTask.cancel();
        }
        try {
            executionLock.writeLock().lock();

            for (InputListener l : listeners)
                l.terminate();
        } finally {
            executionLock.writeLock().unlock();
        }

        if (scriptLog != null) {
            scriptLog.info("Logic block stopped");
            scriptLog.close();
        }
        scriptEngine.getBindings(ScriptContext.ENGINE_SCOPE).clear();
    }

    @Override
    public void addStatusMessages(List<TranslatableMessage> messages) {
        super.addStatusMessages(messages);
        messages.add(new TranslatableMessage("logic.executionCount", executions));
    }

    /**
     * Copies the outputs under the map's monitor, so the builder gets the complete set from a
     * single execution.
     */
    public void addTagOuputs(HDictBuilder builder) {
        synchronized (tagOutputs) {
            for (Map.Entry<String, HVal> e : tagOutputs.entrySet())
                builder.add(e.getKey(), e.getValue());
        }
    }

    public LogicBlockVO getVo() {
        return vo;
    }

    //
    // /
    // / Cron
    // /
    //
    class CronTimeout implements TimeoutClient {
        @Override
        public void scheduleTimeout(long fireTime) {
            executeOrDelay(fireTime);
        }
    }

    //
    // /
    // / Execution
    // /
    //
    protected void executeOrDelay(long time) {
        // With no delay the script runs at once on the calling thread, which is the listener's or
        // the timer's thread.
        if (vo.getExecutionDelaySeconds() == 0)
            execute(time);
        else {
            synchronized (executionDelayTimeout) {
                // Only the first trigger in a delay window schedules a run, and later triggers are
                // dropped until it fires. For example, with a 5 second delay, triggers at t=0 and
                // t=2 give one run near t=5 that uses time 0.
                if (executionDelayTask == null) {
                    executionDelayTimeout.setFireTime(time);
                    executionDelayTask = new TimeoutTask(executionDelay, executionDelayTimeout);
                }
            }
        }
    }

    class ExecutionDelayTimeout implements TimeoutClient {
        private long fireTime;

        public void setFireTime(long fireTime) {
            this.fireTime = fireTime;
        }

        @Override
        public void scheduleTimeout(long fireTime) {
            // Runs with the time stored by the first trigger, not the timer's own fire time.
            // Clearing the task first, under the lock, lets a trigger during the run schedule a new
            // delay.
            long time;
            synchronized (this) {
                time = this.fireTime;
                executionDelayTask = null;
            }
            execute(time);
        }
    }

    /**
     * Each run gets a fresh wrapper context carrying the trigger time, so the script sees the time
     * of the event rather than the time it actually ran.
     */
    protected void execute(long time) {
        // Set the context in the script engine.
        WrapperContext wrapperContext = new WrapperContext(time);
        ScriptUtils.wrapperContext(scriptEngine, wrapperContext);

        // Execute the logic block
        try {
            // Only allow one execution at a time.
            executionLock.writeLock().lock();

            ScriptUtils.execute(compiledScript);
            // Reached only when the script completes, so failed runs are not counted.
            executions++;
        } catch (ScriptError e) {
            // Record the fault
            fault(System.currentTimeMillis(), e.getTranslatableMessage());
        } finally {
            executionLock.writeLock().unlock();
        }

        // Check for trouble from the log entries during this run.
        if (scriptLog.trouble())
            fault(System.currentTimeMillis(), "logic.logError.trouble");

        // Write the haystack outputs.
        synchronized (tagOutputs) {
            // Every reference gets an entry, including unresolved ones. A variable the engine does
            // not hold comes back null and is stored as an empty string.
            tagOutputs.clear();
            for (LogicBlockReference ref : vo.getReferences()) {
                Object js = scriptEngine.get(ref.getVarName());
                HVal hval = jsVarToHaystackVar(js);
                tagOutputs.put(ref.getVarName(), hval);
            }
        }
    }

    void removeFromContext(String varName) {
        ScriptUtils.removeFromContext(scriptEngine, varName);
    }

    //
    // /
    // / Input listeners
    // /
    //
    abstract class InputListener {
        /**
         * This is the data point or schedule id, used to unregister from the runtime manager.
         */
        final int id;
        final String varName;
        final boolean trigger;

        public InputListener(int id, String varName, boolean trigger) {
            this.id = id;
            this.varName = varName;
            this.trigger = trigger;
        }

        abstract void terminate();

        /**
         * The read lock makes removal wait for a running execution, so a script never loses a
         * variable partway through a run.
         */
        protected void entityTerminated(String varName) {
            // Remove the variable from the script context while holding the read lock.
            try {
                executionLock.readLock().lock();
                removeFromContext(varName);
            } finally {
                executionLock.readLock().unlock();
            }
        }

        /**
         * Non-trigger inputs keep their variable in the context but never start a run.
         */
        void updated(long time) {
            if (trigger)
                executeOrDelay(time);
        }
    }

    class InputPointListener extends InputListener implements DataPointListener {
        long lastUpdateTime;

        public InputPointListener(int dataPointId, String varName, boolean trigger) {
            super(dataPointId, varName, trigger);
            // A point that is already running is bound right away; otherwise pointInitialized
            // binds it once it starts.
            Common.runtimeManager.addDataPointListener(dataPointId, this);

            // If the data point is already running, add it to the context.
            DataPointRT dataPoint = Common.runtimeManager.getDataPoint(dataPointId);
            if (dataPoint != null)
                addToContext(dataPoint);
        }

        @Override
        void terminate() {
            Common.runtimeManager.removeDataPointListener(id, this);
        }

        @Override
        public void pointInitialized(DataPointRT dprt) {
            try {
                executionLock.readLock().lock();
                addToContext(dprt);
            } finally {
                executionLock.readLock().unlock();
            }
        }

        private void addToContext(DataPointRT dprt) {
            // Only add a setter if this is a settable point
            boolean useCallback = dprt.getVO().getPointLocator().isSettable();
            ScriptUtils.addToContext(scriptEngine, varName, dprt, useCallback ? setCallback : null);
        }

        @Override
        public void pointTerminated() {
            entityTerminated(varName);
        }

        @Override
        public void pointUpdated(PointValueTime newValue, Integer priority) {
            long time = newValue.getTime();
            // Only strictly newer timestamps trigger a run. lastUpdateTime starts at 0, and
            // repeated or older values are ignored, e.g. updates at 100, 100 and 90 trigger once.
            if (lastUpdateTime < time) {
                lastUpdateTime = time;
                updated(time);
            }
        }

        @Override
        public void pointChanged(PointValueTime oldValue, PointValueTime newValue, Integer priority) {
            // No op
        }

        @Override
        public void pointSet(PointValueTime oldValue, PointValueTime newValue, Integer priority) {
            // No op
        }

        @Override
        public void pointBackdated(PointValueTime value) {
            // No op
        }
    }

    class InputScheduleListener extends InputListener implements ScheduleListener {
        public InputScheduleListener(int scheduleId, String varName, boolean trigger) {
            super(scheduleId, varName, trigger);
            Common.runtimeManager.addScheduleListener(scheduleId, this);

            // If the schedule is already running, add it to the context.
            ScheduleRT schedule = Common.runtimeManager.getSchedule(scheduleId);
            if (schedule != null)
                ScriptUtils.addToContext(scriptEngine, varName, schedule);
        }

        @Override
        void terminate() {
            Common.runtimeManager.removeScheduleListener(id, this);
        }

        @Override
        public void scheduleInitialized() {
            try {
                executionLock.readLock().lock();

                // Add this schedule to the context.
                ScheduleRT rt = Common.runtimeManager.getSchedule(id);
                ScriptUtils.addToContext(scriptEngine, varName, rt);

            } finally {
                executionLock.readLock().unlock();
            }
        }

        @Override
        public void scheduleTerminated() {
            entityTerminated(varName);
        }

        @Override
        public void scheduleChanged(DataValue oldValue, DataValue newValue, long time) {
            // Unlike point updates, every schedule change triggers a run, with no timestamp
            // filter.
            updated(time);
        }
    }

    /**
     * Callback that allows set() calls on settable points from the script.
     */
    class SetCallback implements PointValueSetter {
        @Override
        public void set(IDataPointValueSource point, Object value, long time, int priority, int holdPeriodType,
                        int holdPeriods, int repeatPeriodType, int repeatPeriods) {
            DataPointRT dprt = (DataPointRT) point;

            try {
                // The script value is coerced to the point's data type. A type mismatch or a
                // failed set becomes a fault on the point's locator instead of reaching the
                // script.
                DataValue dataValue = ScriptUtils.coerce(value, dprt.getDataTypeId());

                // Create a new point value time for the data
                PointValueTime newValue = new PointValueTime(dataValue, time);

                // Carry on and set the point
                PointCommand command = new PointCommand(newValue, priority, commandSource, holdPeriodType, holdPeriods,
                        repeatPeriodType, repeatPeriods);
                dprt.setPointValue(command);
            } catch (ResultTypeException e) {
                dprt.getLocator().fault(time, "logic.typeError", e.getMessage());
            } catch (TranslatableException e) {
                dprt.getLocator().fault(time, e.getTranslatableMessage());
            }
        }

        @Override
        public void relinquish(IDataPointValueSource point, int priority, long time) {
            ((DataPointRT) point).relinquish(priority, time);
        }

        @Override
        public List<PointCommandBean> getPriorities(IDataPointValueSource point) {
            // Reads the priorities straight from the point, without the cast that set and
            // relinquish need.
            return point.getPriorities();
        }
    }

    /**
     * Command source for issuing commands into data sources.
     *
     */
    class CommandSource implements SetPointSource {
        /**
         * Identifies this block as the source of its commands, by type, block id and a message
         * with the block's name.
         */
        @Override
        public String getSetPointSourceType() {
            return "LOGIC_BLOCK";
        }

        @Override
        public int getSetPointSourceId() {
            return vo.getId();
        }

        @Override
        public TranslatableMessage getSetPointSourceMessage() {
            return new TranslatableMessage("logic.annotation", vo.getName());
        }

        @Override
        public void raiseRecursionFailureEvent() {
            throw new RuntimeException("raiseRecursionFailureEvent");
        }
    }

    //
    // /
    // / Utility methods
    // /
    //
    public static File getLogFile(String name, int logicBlockId) {
        // For example, name Pump and id 7 give logicBlock-Pump-7.log in the logs directory.
        return new File(Common.getLogsDir(), "logicBlock-" + name + "-" + logicBlockId + ".log");
    }

    /**
     * Null and wrappers without a value become empty strings, wrappers with a value go through
     * TagUtils, numbers become double HNum values (Integer 3 gives 3.0), booleans become HBool,
     * and anything else becomes its string form.
     */
    private HVal jsVarToHaystackVar(Object js) {
        if (js == null)
            return HStr.make("");

        if (js instanceof AbstractWrapper) {
            DataValue value = ((AbstractWrapper) js).getDataValue();
            if (value == null)
                return HStr.make("");
            return TagUtils.dataValueToHVal(value);
        }

        if (js instanceof Number)
            return HNum.make(((Number) js).doubleValue());

        if (js instanceof Boolean)
            return HBool.make((Boolean) js);

        return HStr.make(js.toString());
    }
}
