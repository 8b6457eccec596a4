/*
 * Stand-in for the org.etsdb time-series store: its settings. The store here is H2's MVStore, which has
 * no shards, file handles or write queue of its own; only addShutdownHook and flushInterval (the MVStore
 * auto-commit delay) act, the other settings are kept as given.
 */
package org.etsdb;

public class DbConfig {
    boolean addShutdownHook = true;
    int flushInterval = 5000;
    boolean runCorruptionScan;
    boolean deleteEmptyDirs;
    int fileLockCheckInterval;
    int shardStalePeriod;
    int maxOpenFiles;
    boolean ignoreBackdates;
    int backdateStartDelay;
    boolean useWriteQueue;
    int queueExpireMinimum;
    int queueExpireMaximum;
    int queueShardQueueSizeMinimum;
    int queueShardQueueSizeMaximum;
    int queueMaxQueueSize;
    int queueDiscardQueueSize;

    public void setAddShutdownHook(boolean addShutdownHook) {
        this.addShutdownHook = addShutdownHook;
    }

    public void setFlushInterval(int flushInterval) {
        this.flushInterval = flushInterval;
    }

    public void setRunCorruptionScan(boolean runCorruptionScan) {
        this.runCorruptionScan = runCorruptionScan;
    }

    public void setDeleteEmptyDirs(boolean deleteEmptyDirs) {
        this.deleteEmptyDirs = deleteEmptyDirs;
    }

    public void setFileLockCheckInterval(int fileLockCheckInterval) {
        this.fileLockCheckInterval = fileLockCheckInterval;
    }

    public void setShardStalePeriod(int shardStalePeriod) {
        this.shardStalePeriod = shardStalePeriod;
    }

    public void setMaxOpenFiles(int maxOpenFiles) {
        this.maxOpenFiles = maxOpenFiles;
    }

    public void setIgnoreBackdates(boolean ignoreBackdates) {
        this.ignoreBackdates = ignoreBackdates;
    }

    public void setBackdateStartDelay(int backdateStartDelay) {
        this.backdateStartDelay = backdateStartDelay;
    }

    public void setUseWriteQueue(boolean useWriteQueue) {
        this.useWriteQueue = useWriteQueue;
    }

    public void setQueueExpireMinimum(int queueExpireMinimum) {
        this.queueExpireMinimum = queueExpireMinimum;
    }

    public void setQueueExpireMaximum(int queueExpireMaximum) {
        this.queueExpireMaximum = queueExpireMaximum;
    }

    public void setQueueShardQueueSizeMinimum(int queueShardQueueSizeMinimum) {
        this.queueShardQueueSizeMinimum = queueShardQueueSizeMinimum;
    }

    public void setQueueShardQueueSizeMaximum(int queueShardQueueSizeMaximum) {
        this.queueShardQueueSizeMaximum = queueShardQueueSizeMaximum;
    }

    public void setQueueMaxQueueSize(int queueMaxQueueSize) {
        this.queueMaxQueueSize = queueMaxQueueSize;
    }

    public void setQueueDiscardQueueSize(int queueDiscardQueueSize) {
        this.queueDiscardQueueSize = queueDiscardQueueSize;
    }
}
