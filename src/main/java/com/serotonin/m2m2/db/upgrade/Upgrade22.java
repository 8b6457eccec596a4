/*
 * Redefines the Users email column as a 255-character varchar, with no NOT NULL clause.
 */
package com.serotonin.m2m2.db.upgrade;

public class Upgrade22 extends DBUpgrade {

    @Override
    public void upgrade() throws Exception {
        runScript(script1);
    }

    private final String[] script1 = new String[] {
            "ALTER TABLE Users ${ALTER COLUMN} email ${varchar}(255);"
    };
}
