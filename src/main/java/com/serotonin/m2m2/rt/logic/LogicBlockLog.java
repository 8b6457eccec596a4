/*
 * Writes timestamped, level-tagged lines for a logic block to the given writer, dropping lines
 * below a minimum level. Any error or fatal call sets a flag, which trouble() reads and resets.
 */
package com.serotonin.m2m2.rt.logic;

import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import com.serotonin.m2m2.vo.logic.LogLevel;

/**
 * The log of a logic block, which its script writes to as LOG. Entries below the block's level are dropped;
 * an error or fatal entry counts as trouble.
 */
public class LogicBlockLog {
    private final PrintWriter out;
    private final LogLevel level;
    private boolean trouble;

    public LogicBlockLog(PrintWriter out, LogLevel level) {
        this.out = out;
        this.level = level;
    }

    public void trace(Object message) {
        log(LogLevel.trace, message);
    }

    public void debug(Object message) {
        log(LogLevel.debug, message);
    }

    public void info(Object message) {
        log(LogLevel.info, message);
    }

    public void warn(Object message) {
        log(LogLevel.warn, message);
    }

    public void error(Object message) {
        log(LogLevel.error, message);
    }

    public void fatal(Object message) {
        log(LogLevel.fatal, message);
    }

    private synchronized void log(LogLevel l, Object message) {
        // The flag is set before the level filter, so an error still counts as trouble when the
        // block's level is fatal and the line itself is dropped.
        if (l.ordinal() >= LogLevel.error.ordinal())
            trouble = true;
        if (l.ordinal() < level.ordinal())
            return;
        // A new formatter is made on each call because SimpleDateFormat is not safe to share
        // across threads; each line is flushed at once.
        out.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS").format(new Date()) + " " + l.name().toUpperCase()
                + " " + message);
        out.flush();
    }

    /**
     * @return whether an error was logged since the last call
     */
    public synchronized boolean trouble() {
        boolean t = trouble;
        trouble = false;
        return t;
    }

    public synchronized void close() {
        out.close();
    }
}
