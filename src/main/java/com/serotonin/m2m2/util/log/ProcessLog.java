/*
 * Writes one process's messages either to a log4j logger named after its id or to its own rolling
 * file, after first dropping anything below the configured level. File output keeps one
 * PrintWriter open between calls and checks the file size before each write. log and close are
 * synchronized on the instance, so entries from several threads never interleave.
 */
package com.serotonin.m2m2.util.log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.serotonin.m2m2.Common;

/**
 * The log of one running process. By default it goes to the program's log at INFO; given a level and a file
 * size it writes MA_HOME/logs/ID.log, rolling over to ID.log.1 .. ID.log.COUNT when the file is full.
 */
public class ProcessLog {
    public enum LogLevel {
        TRACE, DEBUG, INFO, WARN, ERROR, FATAL
    }

    private final String id;
    private final LogLevel level;
    private final boolean logToFile;
    private final long maxFileSize;
    private final int fileCount;
    private final Logger logger;
    private PrintWriter out;

    public ProcessLog(String id) {
        // The one-argument form never writes a file, so the size and count are unused.
        this(id, LogLevel.INFO, false, 0, 0);
    }

    public ProcessLog(String id, LogLevel level, boolean logToFile, int maxFileSize, int fileCount) {
        this.id = id;
        this.level = level;
        this.logToFile = logToFile;
        this.maxFileSize = maxFileSize;
        this.fileCount = fileCount;
        this.logger = LogManager.getLogger(id);
    }

    public void trace(String s) {
        log(LogLevel.TRACE, s, null);
    }

    public void debug(String s) {
        log(LogLevel.DEBUG, s, null);
    }

    public void info(String s) {
        log(LogLevel.INFO, s, null);
    }

    public void warn(String s) {
        log(LogLevel.WARN, s, null);
    }

    public void error(String s) {
        log(LogLevel.ERROR, s, null);
    }

    public void error(Throwable t) {
        log(LogLevel.ERROR, t.getMessage(), t);
    }

    public void error(String s, Throwable t) {
        log(LogLevel.ERROR, s, t);
    }

    public synchronized void log(LogLevel l, String s, Throwable t) {
        // Levels compare by enum order: with level WARN, TRACE, DEBUG and INFO messages are
        // dropped, and WARN and above pass.
        if (l.ordinal() < level.ordinal())
            return;
        if (!logToFile) {
            // The enum names match log4j's level names, so valueOf maps each one directly; log4j's
            // own configuration can still filter further.
            logger.log(org.apache.logging.log4j.Level.valueOf(l.name()), s, t);
            return;
        }
        File file = new File(Common.getLogsDir(), id + ".log");
        // Rollover is checked only while a writer is open, so the first message after construction
        // or close appends to the existing file whatever its size. With fileCount 3, .2 becomes
        // .3, .1 becomes .2, then ID.log becomes ID.log.1 and a fresh ID.log is opened.
        if (out != null && file.length() > maxFileSize) {
            out.close();
            out = null;
            for (int i = fileCount - 1; i >= 0; i--) {
                File from = new File(file.getPath() + (i == 0 ? "" : "." + i));
                if (from.exists())
                    from.renameTo(new File(file.getPath() + "." + (i + 1)));
            }
        }
        try {
            if (out == null)
                out = new PrintWriter(new FileWriter(file, true));
        } catch (IOException e) {
            // The entry is lost, and the next call tries to open the file again.
            logger.error("Can't open " + file, e);
            return;
        }
        out.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS").format(new Date()) + " " + l + " " + s);
        if (t != null)
            t.printStackTrace(out);
        out.flush();
    }

    public synchronized void close() {
        if (out != null)
            out.close();
        out = null;
    }
}
