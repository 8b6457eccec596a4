/*
 * Gives Folders, LogicBlocks, PublisherEntities and Bindings an xid column that holds a unique
 * identifier per row. The column is added as nullable, every existing row gets a freshly generated
 * random UUID string, and only then does a per-database script make the column NOT NULL and add a
 * UNIQUE constraint. Reversing that order would fail on rows whose xid is still null.
 */
package com.serotonin.m2m2.db.upgrade;

import com.serotonin.m2m2.db.DatabaseProxy;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class Upgrade34 extends DBUpgrade {
    @Override
    public void upgrade() throws Exception {
        // Adds the four xid columns as nullable varchar(50), so existing rows remain valid before
        // any value is assigned.
        runScript(script1);

        // Get all folders and assign them a new XID
        for (Integer id : ejt.queryForList("SELECT id FROM Folders", Integer.class)) {
            // Runs one UPDATE per row. A random UUID string is 36 characters, which fits in the
            // column's 50, and each row gets its own value so that the later UNIQUE constraint can
            // be added.
            ejt.update("UPDATE Folders SET xid=? WHERE id=?", new Object[] { UUID.randomUUID().toString(), id });
        }

        // Get all logic blocks and assign them a new XID
        for (Integer id : ejt.queryForList("SELECT id FROM LogicBlocks", Integer.class)) {
            ejt.update("UPDATE LogicBlocks SET xid=? WHERE id=?", new Object[] { UUID.randomUUID().toString(), id });
        }

        // Get all publisher entities and assign them a new XID
        for (Integer id : ejt.queryForList("SELECT id FROM PublisherEntities", Integer.class)) {
            ejt.update("UPDATE PublisherEntities SET xid=? WHERE id=?", new Object[] { UUID.randomUUID().toString(), id });
        }

        // Get all bindings and assign them a new XID
        for (Integer id : ejt.queryForList("SELECT id FROM Bindings", Integer.class)) {
            ejt.update("UPDATE Bindings SET xid=? WHERE id=?", new Object[] { UUID.randomUUID().toString(), id });
        }

        // Keyed by database type name: MSSQL reuses the Derby ALTER COLUMN variant and MySQL
        // reuses the H2 MODIFY COLUMN variant.
        Map<String, String[]> script = new HashMap<>();
        script.put(DatabaseProxy.DatabaseType.DERBY.name(), script2MSSQL_DERBY);
        script.put(DatabaseProxy.DatabaseType.H2.name(), script2MYSQL_H2);
        script.put(DatabaseProxy.DatabaseType.MSSQL.name(), script2MSSQL_DERBY);
        script.put(DatabaseProxy.DatabaseType.MYSQL.name(), script2MYSQL_H2);
        script.put(DatabaseProxy.DatabaseType.POSTGRES.name(), script2POSTGRES);
        runScript(script);
    }

    private final String[] script1 = { //

            "ALTER TABLE Folders ADD xid ${varchar}(50);", //

            "ALTER TABLE LogicBlocks ADD xid ${varchar}(50);", //

            "ALTER TABLE PublisherEntities ADD xid ${varchar}(50);", //

            "ALTER TABLE Bindings ADD xid ${varchar}(50);", //
    };

    /**
     * MODIFY COLUMN must repeat the column type. Folders restates it without a length, while the
     * other three restate varchar(50).
     */
    private final String[] script2MYSQL_H2 = new String[] { //
            "ALTER TABLE Folders MODIFY COLUMN xid ${varchar} NOT NULL;", //
            "ALTER TABLE LogicBlocks MODIFY COLUMN xid ${varchar}(50) NOT NULL;", //
            "ALTER TABLE PublisherEntities MODIFY COLUMN xid ${varchar}(50) NOT NULL;", //
            "ALTER TABLE Bindings MODIFY COLUMN xid ${varchar}(50) NOT NULL;", //

            "ALTER TABLE Folders ADD CONSTRAINT FoldersUn1 UNIQUE (xid);", //
            "ALTER TABLE LogicBlocks ADD CONSTRAINT LogicBlocksUn1 UNIQUE (xid);", //
            "ALTER TABLE PublisherEntities ADD CONSTRAINT PublisherEntitiesUn1 UNIQUE (xid);", //
            "ALTER TABLE Bindings ADD CONSTRAINT BindingsUn1 UNIQUE (xid);", //
    };

    private final String[] script2MSSQL_DERBY = new String[] { //
            "ALTER TABLE Folders ALTER COLUMN xid NOT NULL;", //
            "ALTER TABLE LogicBlocks ALTER COLUMN xid NOT NULL;", //
            "ALTER TABLE PublisherEntities ALTER COLUMN xid NOT NULL;", //
            "ALTER TABLE Bindings ALTER COLUMN xid NOT NULL;", //

            "ALTER TABLE Folders ADD CONSTRAINT FoldersUn1 UNIQUE (xid);", //
            "ALTER TABLE LogicBlocks ADD CONSTRAINT LogicBlocksUn1 UNIQUE (xid);", //
            "ALTER TABLE PublisherEntities ADD CONSTRAINT PublisherEntitiesUn1 UNIQUE (xid);", //
            "ALTER TABLE Bindings ADD CONSTRAINT BindingsUn1 UNIQUE (xid);", //
    };

    /**
     * The Postgres form uses SET NOT NULL, and the constraint names are the same across all three
     * variants.
     */
    private final String[] script2POSTGRES = new String[] { //
            "ALTER TABLE Folders ALTER COLUMN xid SET NOT NULL;", //
            "ALTER TABLE LogicBlocks ALTER COLUMN xid SET NOT NULL;", //
            "ALTER TABLE PublisherEntities ALTER COLUMN xid SET NOT NULL;", //
            "ALTER TABLE Bindings ALTER COLUMN xid SET NOT NULL;", //

            "ALTER TABLE Folders ADD CONSTRAINT FoldersUn1 UNIQUE (xid);", //
            "ALTER TABLE LogicBlocks ADD CONSTRAINT LogicBlocksUn1 UNIQUE (xid);", //
            "ALTER TABLE PublisherEntities ADD CONSTRAINT PublisherEntitiesUn1 UNIQUE (xid);", //
            "ALTER TABLE Bindings ADD CONSTRAINT BindingsUn1 UNIQUE (xid);", //
    };
}
