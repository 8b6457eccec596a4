/*
 * Brings the database schema up to SCHEMA_VERSION by running numbered step classes one after
 * another. checkUpgrade reads the stored version from systemSettings and loads the class named
 * Upgrade plus that version from this package by reflection. It runs that class's upgrade and
 * writes the next version back before moving on. Subclasses do their work through runScript, which
 * hands statements to the database proxy and appends them to the upgrade log.
 */
package com.serotonin.m2m2.db.upgrade;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.db.dao.BaseDao;

/**
 * One step of the schema: UpgradeN takes the database from version N to N+1. checkUpgrade runs the steps from
 * the stored version up to SCHEMA_VERSION, storing the version after each.
 */
abstract public class DBUpgrade extends BaseDao {
    private static final Logger LOG = LogManager.getLogger(DBUpgrade.class);

    /**
     * Raising this needs a matching Upgrade class for the old value, since checkUpgrade loads one
     * class per version below it.
     */
    public static final int SCHEMA_VERSION = 42;
    static final String VERSION_SETTING = "databaseSchemaVersion";

    abstract public void upgrade() throws Exception;

    /**
     * Runs the script (macros expanded for the database), logging its statements to logs/upgrade.log.
     */
    protected void runScript(String[] script) throws Exception {
        // The log file is opened for appending, so each run adds to it, and the stream closes
        // whether the script ends or fails.
        try (OutputStream out = new FileOutputStream(new File(Common.getLogsDir(), "upgrade.log"), true)) {
            Common.databaseProxy.runScript(script, out);
        }
    }

    /**
     * Runs the script for this database's type, keyed by DatabaseType name.
     */
    protected void runScript(Map<String, String[]> scripts) throws Exception {
        runScript(scripts.get(Common.databaseProxy.getType().name()));
    }

    /**
     * @return the schema version stored in the database
     */
    public static int getSchemaVersion() {
        // A stored value that is not an integer makes parseInt throw NumberFormatException.
        return Integer.parseInt(ejt.queryForObject("SELECT settingValue FROM systemSettings WHERE settingName=?",
                String.class, VERSION_SETTING));
    }

    /**
     * Runs Upgrade(version), Upgrade(version + 1) ... up to SCHEMA_VERSION.
     * 
     * @return true if any upgrade ran
     */
    public static boolean checkUpgrade() throws Exception {
        int version = getSchemaVersion();
        boolean upgraded = false;
        while (version < SCHEMA_VERSION) {
            LOG.info("Upgrading the database from version " + version);
            // For a stored version of 40 this loads Upgrade40, then Upgrade41, and stops once
            // version reaches 42; each class needs a no-argument constructor.
            DBUpgrade upgrade = (DBUpgrade) Class.forName(DBUpgrade.class.getPackage().getName() + ".Upgrade" + version)
                    .getDeclaredConstructor().newInstance();
            upgrade.upgrade();
            version++;
            // The version is written after each step, so if a later step throws, the stored
            // version still names the first step not yet done and the next start resumes there. A
            // stored version at or above SCHEMA_VERSION skips the loop and returns false.
            ejt.update("UPDATE systemSettings SET settingValue=? WHERE settingName=?",
                    new Object[] { Integer.toString(version), VERSION_SETTING });
            upgraded = true;
        }
        return upgraded;
    }
}
