/*
 * Holds the shared JDBC and transaction templates and the DAO singletons as static fields, and
 * gives subclasses query, xid and naming helpers. setDataSource must run before any query and
 * before initialize; DatabaseProxy runs them as open, upgrade, then initialize. All DAO instances
 * query through the same static template.
 */
package com.serotonin.m2m2.db.dao;

import java.util.List;
import java.util.Random;

import javax.sql.DataSource;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

import com.serotonin.db.MappedRowCallback;
import com.serotonin.db.spring.ExtendedJdbcTemplate;

/**
 * Base of the DAOs: the JDBC template they share, query helpers, and the DAOs themselves, built once the
 * database is open (initialize). The DAOs' constructors are package-private, so these fields are the only
 * instances.
 */
public class BaseDao {
    protected static ExtendedJdbcTemplate ejt;
    private static TransactionTemplate transactionTemplate;

    public static UserDao userDao;
    public static HierarchyDao hierarchyDao;
    public static DataflowDao dataflowDao;
    public static DataSourceDao dataSourceDao;
    public static DeviceDao deviceDao;
    public static DataPointDao dataPointDao;
    public static LogicBlockDao logicBlockDao;
    public static PublisherDao publisherDao;
    public static ScheduleDao scheduleDao;
    public static TagDao tagDao;
    public static EventDao eventDao;
    public static PointValueDao pointValueDao;

    /**
     * Opens the template on the database, for the upgrades.
     */
    public static void setDataSource(DataSource dataSource) {
        // The transaction template works on the same data source, so DAO transactions cover the
        // statements run through the template.
        ejt = new ExtendedJdbcTemplate(dataSource);
        transactionTemplate = new TransactionTemplate(new DataSourceTransactionManager(dataSource));
    }

    /**
     * Builds the DAOs on the upgraded database; the point value DAO is the store's.
     */
    public static void initialize(PointValueDao pointValues) {
        // The point value DAO is set first, then each DAO is built in this order as a single
        // shared instance.
        pointValueDao = pointValues;
        userDao = new UserDao();
        hierarchyDao = new HierarchyDao();
        dataflowDao = new DataflowDao();
        dataSourceDao = new DataSourceDao();
        deviceDao = new DeviceDao();
        dataPointDao = new DataPointDao();
        logicBlockDao = new LogicBlockDao();
        publisherDao = new PublisherDao();
        scheduleDao = new ScheduleDao();
        tagDao = new TagDao();
        eventDao = new EventDao();
    }

    public static TransactionTemplate getTransactionTemplate() {
        return transactionTemplate;
    }

    public static String boolToChar(boolean b) {
        return b ? "Y" : "N";
    }

    public static boolean charToBool(String s) {
        // Anything other than exactly Y, including null and lowercase y, reads as false.
        return "Y".equals(s);
    }

    //
    // Queries
    //
    protected <T> List<T> query(String sql, RowMapper<T> mapper) {
        return ejt.query(sql, mapper);
    }

    protected <T> List<T> query(String sql, Object[] params, RowMapper<T> mapper) {
        return ejt.query(sql, params, mapper);
    }

    protected <T> void query(String sql, Object[] params, RowMapper<T> mapper, MappedRowCallback<T> callback) {
        ejt.query(sql, params, mapper, callback);
    }

    /**
     * @return the one row's object, or zeroResult when there is no row
     */
    protected <T> T queryForObject(String sql, Object[] params, RowMapper<T> mapper, T zeroResult) {
        return ejt.queryForObject(sql, params, mapper, zeroResult);
    }

    //
    // Xids and names
    //
    protected String generateUniqueXid(String prefix, String tableName) {
        // Tries random six-digit suffixes until one is unused; e.g. prefix DP_ and the number 4217
        // give DP_004217. excludeId -1 makes every existing row count against the xid.
        Random random = new Random();
        String xid;
        do
            xid = prefix + String.format("%06d", random.nextInt(1000000));
        while (!isXidUnique(xid, -1, tableName));
        return xid;
    }

    protected boolean isXidUnique(String xid, int excludeId, String tableName) {
        // tableName goes into the SQL text unchanged, so it must name a table with xid and id
        // columns; excludeId lets a row keep its own xid when it is checked again.
        return ejt.queryForInt("SELECT COUNT(*) FROM " + tableName + " WHERE xid=? AND id<>?",
                new Object[] { xid, excludeId }) == 0;
    }

    /**
     * @return the name, or "name (n)" with the first n not among the names
     */
    protected String createUniqueName(List<String> names, String name) {
        // E.g. the names Pump and Pump (1) with the name Pump give Pump (2); a name not in the
        // list comes back unchanged.
        if (!names.contains(name))
            return name;
        int i = 1;
        while (names.contains(name + " (" + i + ")"))
            i++;
        return name + " (" + i + ")";
    }
}
