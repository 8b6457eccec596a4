/*
 * Adds Dataflows.enabled and sets every existing row to 'Y', then makes the column NOT NULL, which
 * only succeeds after that fill.
 */
package com.serotonin.m2m2.db.upgrade;

public class Upgrade40 extends DBUpgrade {
    @Override
    public void upgrade() throws Exception {
        runScript(new String[] {"ALTER TABLE Dataflows ADD enabled ${char}(1);", "UPDATE Dataflows SET enabled='Y';", "ALTER TABLE Dataflows MODIFY COLUMN enabled ${char}(1) NOT NULL;"});
    }
}
