/*
 * Abstract point value store whose lifecycle methods are package-private, so only code in this
 * package, such as DatabaseProxy, opens, uses and closes it; backup and restore are public.
 */
package com.serotonin.m2m2.db;

import com.serotonin.m2m2.db.dao.PointValueDao;

/**
 * The store that holds the point values (the SQL database holds the rest). DatabaseProxy initializes it before
 * it creates its DAO, and before the upgrades run.
 */
abstract public class NoSQLProxy {
    abstract void initialize();

    abstract PointValueDao createPointValueDao();

    abstract void terminate();

    abstract public void backup(String filename) throws Exception;

    abstract public void restore(String filename) throws Exception;
}
