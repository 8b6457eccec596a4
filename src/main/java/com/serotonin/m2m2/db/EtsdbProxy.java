/*
 * Opens an ETSDB time-series store of PointValueTime records in a directory taken from the
 * properties, and serves as the backend that the point value DAO reads and writes through getDb.
 * After opening, it publishes the store's counters as system register entries, and a timer task
 * refreshes them once a second. initialize must run before getDb, backup or the DAO can use db.
 * terminate cancels the timer task before closing the database, and restore unpacks an archive
 * into the same base directory that initialize opens.
 */
package com.serotonin.m2m2.db;

import com.serotonin.m2m2.db.dao.PointValueDao;
import com.serotonin.m2m2.db.dao.etsdb.PointValueDaoEtsdb;
import com.serotonin.m2m2.db.dao.etsdb.PointValueTimeSerializer;
import com.serotonin.m2m2.rt.dataImage.PointValueTime;
import com.serotonin.m2m2.rt.register.IntRegisterEntry;
import com.serotonin.m2m2.rt.register.LongRegisterEntry;
import com.serotonin.m2m2.rt.register.SystemRegister;
import com.serotonin.m2m2.util.MutablePropertiesProvider;
import com.serotonin.provider.Providers;
import com.serotonin.provider.TimerProvider;
import com.serotonin.timer.FixedDelayTrigger;
import com.serotonin.timer.NonConcurrentTask;
import com.serotonin.util.DirectoryUtils;
import com.serotonin.util.StringUtils;

import java.io.File;
import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.etsdb.Database;
import org.etsdb.DatabaseFactory;
import org.etsdb.DbConfig;

public class EtsdbProxy extends NoSQLProxy{
	private static final Logger logger = LogManager.getLogger(EtsdbProxy.class.getName());
	
	/**
	 * Package-private and null until initialize assigns it; the DAO created below reaches it
	 * through getDb.
	 */
	Database<PointValueTime> db;
	/**
	 * Kept so terminate can cancel the refresh task that initialize schedules.
	 */
	private NonConcurrentTask statusUpdater;

	@Override
	void initialize() {
		// Resolved before the store is created, so the configured path with its macros expanded is
		// the one opened.
		String baseDir = getBaseDir();

        DbConfig config = new DbConfig();
        //Shutdown must be called to flush all data
        config.setAddShutdownHook(false);
        // Each setting is read from the mutable properties with the default shown, so the default
        // applies only when the key is absent.
        config.setRunCorruptionScan(Providers.get(MutablePropertiesProvider.class).getProperties().getBoolean("nosql.etsdb.runCorruptionScan" , true));
        config.setDeleteEmptyDirs(true);
        config.setFileLockCheckInterval(Providers.get(MutablePropertiesProvider.class).getProperties().getInt("nosql.etsdb.fileLockCheckInterval" , 5000));
        config.setFlushInterval(Providers.get(MutablePropertiesProvider.class).getProperties().getInt("nosql.etsdb.flushInterval" ,5000));
        config.setShardStalePeriod(Providers.get(MutablePropertiesProvider.class).getProperties().getInt("nosql.etsdb.shardStalePeriod" , 60000));
        config.setMaxOpenFiles(Providers.get(MutablePropertiesProvider.class).getProperties().getInt("nosql.etsdb.maxOpenFiles" , 500)); 
        config.setIgnoreBackdates(Providers.get(MutablePropertiesProvider.class).getProperties().getBoolean("nosql.etsdb.ignoreBackdates" , false)); //Save all backdates
        config.setBackdateStartDelay(Providers.get(MutablePropertiesProvider.class).getProperties().getInt("nosql.etsdb.backdateStartDelay" , 5000)); //Delay before the backdated data loader runs
        config.setUseWriteQueue(Providers.get(MutablePropertiesProvider.class).getProperties().getBoolean("nosql.etsdb.useWriteQueue" , true));
        
        // Write-queue limits read as minimum/maximum pairs, with defaults of 150000/450000 for
        // expiry and 25/75 for the per-shard queue size.
        config.setQueueExpireMinimum(Providers.get(MutablePropertiesProvider.class).getProperties().getInt("nosql.etsdb.queueExpireMinimum" , 150000));
        config.setQueueExpireMaximum(Providers.get(MutablePropertiesProvider.class).getProperties().getInt("nosql.etsdb.queueExpireMaximum" ,450000));
        config.setQueueShardQueueSizeMinimum(Providers.get(MutablePropertiesProvider.class).getProperties().getInt("nosql.etsdb.queueShardQueueSizeMinimum" , 25));
        config.setQueueShardQueueSizeMaximum(Providers.get(MutablePropertiesProvider.class).getProperties().getInt("nosql.etsdb.queueShardQueueSizeMaximum" , 75));
        config.setQueueMaxQueueSize(Providers.get(MutablePropertiesProvider.class).getProperties().getInt("nosql.etsdb.queueMaxQueueSize" ,100000));
        config.setQueueDiscardQueueSize(Providers.get(MutablePropertiesProvider.class).getProperties().getInt("nosql.etsdb.queueDiscardQueueSize" ,500000));

        // The serializer converts PointValueTime records to and from the store's on-disk form; the
        // directory comes from getBaseDir.
        db = DatabaseFactory.createDatabase(new File(baseDir), PointValueTimeSerializer.get(), config);
        // Add a number of system status variables.
        SystemRegister reg = Providers.get(SystemRegister.class);
        // Each entry is seeded with the store's current value so the register shows a real number
        // before the first timer run; the locals are final so the anonymous task below can capture
        // them.
        final IntRegisterEntry writesPerSecond = reg.add(new IntRegisterEntry("etsdb.writesPerSecond", "etsdb.description", "etsdb.writesPerSecond", "/s", 0,
                db.getWritesPerSecond()));
        final LongRegisterEntry writeCount = reg.add(new LongRegisterEntry("etsdb.writeCount", "etsdb.description", "etsdb.writeCount", "", 0, db
                .getWriteCount()));
        final LongRegisterEntry flushCount = reg.add(new LongRegisterEntry("etsdb.flushCount", "etsdb.description", "etsdb.flushCount", "", 0, db
                .getFlushCount()));
        final IntRegisterEntry queueSize = reg.add(new IntRegisterEntry("etsdb.queueSize", "etsdb.description", "etsdb.queueSize", "", 0,
                db.getQueueSize()));
        final LongRegisterEntry flushForced = reg.add(new LongRegisterEntry("etsdb.flushForced", "etsdb.description", "etsdb.flushForced", "", 0, db
                .getFlushForced()));
        final LongRegisterEntry flushExpired = reg.add(new LongRegisterEntry("etsdb.flushExpired", "etsdb.description", "etsdb.flushExpired", "", 0, db.getFlushExpired()));
        final LongRegisterEntry flushLimit = reg.add(new LongRegisterEntry("etsdb.flushLimit", "etsdb.description", "etsdb.flushLimit", "", 0, db
                .getFlushLimit()));
        final IntRegisterEntry lastFlushMillis = reg.add(new IntRegisterEntry("etsdb.lastFlushMillis", "etsdb.description", "etsdb.lastFlushMillis", "ms", 0,
                db.getLastFlushMillis()));
        final LongRegisterEntry backdateCount = reg.add(new LongRegisterEntry("etsdb.backdateCount", "etsdb.description", "etsdb.backdateCount", "", 0, db
                .getBackdateCount()));
        final IntRegisterEntry openShards = reg.add(new IntRegisterEntry("etsdb.openShards", "etsdb.description", "etsdb.openShards", "", 0,
                db.getOpenShards()));
        final IntRegisterEntry openFiles = reg.add(new IntRegisterEntry("etsdb.openFiles", "etsdb.description", "etsdb.openFiles", "", 0,
                db.getOpenFiles()));

        // The trigger starts with no delay and repeats at 1000 ms, so the register values trail
        // the store by about a second.
        statusUpdater = new NonConcurrentTask(new FixedDelayTrigger(0, 1000)) {
            @Override
            public void runNonConcurrent(@SuppressWarnings("unused") long runtime) {
                // Copies every counter again on each run, mirroring the eleven entries registered
                // above.
                writesPerSecond.setValue(db.getWritesPerSecond());
                writeCount.setValue(db.getWriteCount());
                flushCount.setValue(db.getFlushCount());
                queueSize.setValue(db.getQueueSize());
                flushForced.setValue(db.getFlushForced());
                flushExpired.setValue(db.getFlushExpired());
                flushLimit.setValue(db.getFlushLimit());
                lastFlushMillis.setValue(db.getLastFlushMillis());
                backdateCount.setValue(db.getBackdateCount());
                openShards.setValue(db.getOpenShards());
                openFiles.setValue(db.getOpenFiles());
            }
        };
        // Scheduled on the shared system timer, so the task runs until terminate cancels it.
        Providers.get(TimerProvider.class).getTimer().schedule(statusUpdater);
	}

	@Override
	PointValueDao createPointValueDao() {
		// Passes this proxy rather than db, so the DAO reads the field through getDb.
		return new PointValueDaoEtsdb(this);
	}

	@Override
	void terminate() {
        // The null checks let terminate run even if initialize failed before assigning these
        // fields; cancelling first stops the task from reading counters from a closed store.
        if (statusUpdater != null)
            statusUpdater.cancel();
        try {
        	if(db != null)
        		db.close();
        } catch (IOException e) {
            // The failure is logged rather than rethrown, so shutdown continues past it.
            logger.error("Error closing ETSDB", e);
        }
	}

	private String getBaseDir() {
		// The default is ${ma.home}/etsdb, and macros are filled from JVM system properties; for
		// example, ma.home=/opt/ma resolves to /opt/ma/etsdb.
		String baseDir = Providers.get(MutablePropertiesProvider.class).getProperties().getString("nosql.etsdb.baseDir", "${ma.home}/etsdb");
		return StringUtils.replaceMacros(baseDir, System.getProperties());
	}
	
	public Database<PointValueTime> getDb() {
		return db;
	}
	
	@Override
	public void backup(String filename) throws Exception {
		// Delegates to the open store, so it depends on initialize having assigned db.
		db.backup(filename);
	}
	
	@Override
	public void restore(String filename) throws Exception {
        String baseDir = getBaseDir();
        // Extracts into the directory that initialize opens; the db object already in memory is
        // not reopened here.
        DirectoryUtils.unzip(new File(filename), new File(baseDir));

	}

}
