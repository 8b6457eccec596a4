/*
 * Adds nullable scheduled and cronPattern columns to LogicBlocks; existing rows get no value, as
 * no default is given.
 */
package com.serotonin.m2m2.db.upgrade;

public class Upgrade14 extends DBUpgrade {
    @Override
    public void upgrade() throws Exception {
        runScript(script1);
    }

    private final String[] script1 = new String[] {
            "ALTER TABLE LogicBlocks ADD COLUMN scheduled ${char}(1);",
            "ALTER TABLE LogicBlocks ADD COLUMN cronPattern ${varchar}(255);"
    };

}
