/*
 * Opens the H2 database and the point value store, creates the schema on a new database, runs the
 * upgrades and builds the DAOs, runs SQL scripts with macro expansion, and closes both stores on
 * terminate. initialize() publishes the instance in Common.databaseProxy and hands the data source
 * to BaseDao before the upgrade runs, so upgrade code can reach the database either way.
 */
package com.serotonin.m2m2.db;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.h2.jdbcx.JdbcConnectionPool;
import org.springframework.jdbc.core.JdbcTemplate;

import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.db.dao.BaseDao;
import com.serotonin.m2m2.db.dao.PointValueDao;
import com.serotonin.m2m2.db.upgrade.DBUpgrade;
import com.serotonin.m2m2.module.ModuleRegistry;
import com.serotonin.m2m2.module.PublisherDefinition;
import com.serotonin.util.StringUtils;

/**
 * The database: an H2 file database under MA_HOME in MySQL mode (env setting db.url), and the store that holds
 * the point values. initialize() opens both, creates or upgrades the schema and builds the DAOs.
 */
public class DatabaseProxy {
    private static final Logger LOG = LogManager.getLogger(DatabaseProxy.class);

    public enum DatabaseType {
        DERBY, H2, MSSQL, MYSQL, POSTGRES
    }

    /**
     * What the upgrade scripts' macros stand for in H2's MySQL mode.
     */
    private static final Properties H2_MACROS = new Properties();
    static {
        // Most macros map to the same word; identity, ALTER COLUMN and DROP FOREIGN KEY are
        // rewritten for H2's MySQL mode.
        H2_MACROS.setProperty("varchar", "varchar");
        H2_MACROS.setProperty("char", "char");
        H2_MACROS.setProperty("int", "int");
        H2_MACROS.setProperty("double", "double");
        H2_MACROS.setProperty("clob", "clob");
        H2_MACROS.setProperty("blob", "blob");
        H2_MACROS.setProperty("identity", "int NOT NULL auto_increment");
        H2_MACROS.setProperty("ALTER COLUMN", "MODIFY COLUMN");
        H2_MACROS.setProperty("DROP FOREIGN KEY", "DROP CONSTRAINT");
    }

    private JdbcConnectionPool dataSource;
    private NoSQLProxy noSQLProxy;
    private PointValueDao pointValueDao;

    /**
     * What Main runs once the modules are loaded: opens the database (a new one gets the base schema), opens the
     * point value store, upgrades the schema to the current version, builds the DAOs and lets the publisher
     * definitions run their postDatabase. Sets and returns Common.databaseProxy. Needs Common.MA_HOME and
     * Common.envProps, and the providers the store uses (TimerProvider, SystemRegister, MutablePropertiesProvider);
     * MA_HOME/db must hold createTables-H2.sql and staticData.sql.
     */
    public static DatabaseProxy initialize() throws Exception {
        DatabaseProxy proxy = new DatabaseProxy();
        // Published before open() so code that runs while opening and upgrading can reach this
        // instance.
        Common.databaseProxy = proxy;
        boolean install = proxy.open();
        // Runs after open(), so both the SQL tables and the point value store exist when the
        // upgrade starts.
        boolean upgraded = DBUpgrade.checkUpgrade();
        BaseDao.initialize(proxy.pointValueDao);
        for (PublisherDefinition def : ModuleRegistry.getDefinitions(PublisherDefinition.class))
            def.postDatabase(install, upgraded && !install);
        return proxy;
    }

    /**
     * @return true when the database was new and got the base schema
     */
    private boolean open() throws IOException {
        // With the default URL and MA_HOME /opt/ma, the database files go under /opt/ma/databases;
        // DB_CLOSE_ON_EXIT=FALSE stops H2 from closing the database itself when the JVM shuts
        // down, leaving that to terminate() from the shutdown hook.
        String url = Common.envProps.getString("db.url", "jdbc:h2:${ma.home}/databases/mah2;MODE=MySQL;DB_CLOSE_ON_EXIT=FALSE")
                .replace("${ma.home}", Common.MA_HOME);
        dataSource = JdbcConnectionPool.create(url, Common.envProps.getString("db.username", "sa"),
                Common.envProps.getString("db.password", ""));
        BaseDao.setDataSource(dataSource);

        // The database counts as new when no SYSTEMSETTINGS table exists, with the name compared
        // case-insensitively.
        boolean install = new JdbcTemplate(dataSource).queryForObject(
                "SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE UPPER(TABLE_NAME)='SYSTEMSETTINGS'",
                Integer.class) == 0;
        if (install) {
            LOG.info("New database: creating the tables");
            // The statements run are logged to logs/createTables.log, which runScriptFile closes.
            runScriptFile(Common.MA_HOME + "/db/createTables-H2.sql",
                    Files.newOutputStream(new File(Common.getLogsDir(), "createTables.log").toPath()));
        }

        // The upgrades that move point values into the store need it open.
        noSQLProxy = new EtsdbProxy();
        noSQLProxy.initialize();
        pointValueDao = noSQLProxy.createPointValueDao();
        // Also set on BaseDao directly so the upgrades can use it before BaseDao.initialize sets
        // it again with the same object.
        BaseDao.pointValueDao = pointValueDao;
        return install;
    }

    public DatabaseType getType() {
        return DatabaseType.H2;
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    /**
     * Runs the statements of the script, each ending with ';' at the end of a line, after expanding the macros
     * (${varchar}, ${identity}, ${ALTER COLUMN} ...) for this database. Each statement is written to out as it
     * runs; lines starting with "--" are comments.
     */
    public void runScript(String[] script, OutputStream out) {
        JdbcTemplate jdbc = new JdbcTemplate(dataSource);
        PrintStream log = new PrintStream(out, true, StandardCharsets.UTF_8);
        StringBuilder statement = new StringBuilder();
        for (String line : script) {
            String trimmed = line.trim();
            // Blank lines and whole-line comments are dropped; a -- comment after code on the same
            // line stays in the statement.
            if (trimmed.isEmpty() || trimmed.startsWith("--"))
                continue;
            // Lines are joined with spaces, so a statement may span lines, and a ; in the middle
            // of a line does not end it.
            statement.append(line).append(' ');
            if (trimmed.endsWith(";")) {
                // Macros are expanded over the whole statement, then its final ; is cut off before
                // it runs. E.g. the lines 'CREATE TABLE t (' and 'id ${identity});' become 'CREATE
                // TABLE t ( id int NOT NULL auto_increment)'.
                String sql = StringUtils.replaceMacros(statement.toString().trim(), H2_MACROS);
                sql = sql.substring(0, sql.length() - 1);
                log.println(sql + ";");
                // A failing statement throws here and stops the script, and the statements before
                // it stay applied. Text after the last ; never runs.
                jdbc.execute(sql);
                statement.setLength(0);
            }
        }
        log.flush();
    }

    /**
     * Runs the script in the file as runScript does, then closes out.
     */
    public void runScriptFile(String path, OutputStream out) throws IOException {
        // out is closed even when reading the file or running a statement fails.
        try (OutputStream o = out) {
            List<String> lines = Files.readAllLines(new File(path).toPath(), StandardCharsets.UTF_8);
            runScript(lines.toArray(new String[0]), o);
        }
    }

    /**
     * @return the point value store's DAO: the same object as BaseDao.pointValueDao
     */
    public PointValueDao newPointValueDao() {
        return pointValueDao;
    }

    /**
     * Closes the point value store (which flushes it) and the database.
     */
    public void terminate() {
        // The store is closed before the pool, and each is skipped if open() failed before
        // creating it.
        if (noSQLProxy != null)
            noSQLProxy.terminate();
        if (dataSource != null)
            dataSource.dispose();
    }
}
