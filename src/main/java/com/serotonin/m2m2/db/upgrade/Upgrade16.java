/*
 * Drops the tagOutput column from LogicBlockReferences, so every value stored in it is lost.
 */
package com.serotonin.m2m2.db.upgrade;

public class Upgrade16 extends DBUpgrade {
    @Override
    public void upgrade() throws Exception {
        runScript(script1);
    }

    private final String[] script1 = new String[] {
            "ALTER TABLE LogicBlockReferences DROP COLUMN tagOutput;"
    };

}
