/*
 * Adds a priority column to Bindings, sets it to 16 on every existing row, and then makes it NOT
 * NULL using a statement chosen by database type.
 */
package com.serotonin.m2m2.db.upgrade;

import com.serotonin.m2m2.db.DatabaseProxy;

import java.util.HashMap;
import java.util.Map;

public class Upgrade26 extends DBUpgrade {
    @Override
    public void upgrade() throws Exception {
        runScript(script1);
        
        // The NOT NULL syntax differs by engine, so each DatabaseType name maps to its own script.
        // DERBY and MSSQL share one form, H2 and MYSQL another, and POSTGRES uses SET NOT NULL.
        Map<String, String[]> script = new HashMap<>();
        script.put(DatabaseProxy.DatabaseType.DERBY.name(), script2MSSQL_DERBY);
        script.put(DatabaseProxy.DatabaseType.H2.name(), script2MYSQL_H2);
        script.put(DatabaseProxy.DatabaseType.MSSQL.name(), script2MSSQL_DERBY);
        script.put(DatabaseProxy.DatabaseType.MYSQL.name(), script2MYSQL_H2);
        script.put(DatabaseProxy.DatabaseType.POSTGRES.name(), script2POSTGRES);
        runScript(script);
    }

    /**
     * Every row must hold a value before the NOT NULL step runs, or that step would fail on any
     * null.
     */
    private final String[] script1 = new String[] {
            "ALTER TABLE Bindings ADD priority ${int};",
            "UPDATE Bindings SET priority=16;"
    };
    
    private final String[] script2MYSQL_H2 = new String[] {
            "ALTER TABLE Bindings MODIFY COLUMN priority int NOT NULL;"
    };
    
    private final String[] script2MSSQL_DERBY = new String[] {
            "ALTER TABLE Bindings ALTER COLUMN priority NOT NULL;"
    };
    
    private final String[] script2POSTGRES = new String[] {
            "ALTER TABLE Bindings ALTER COLUMN priority SET NOT NULL;"
    };
}
