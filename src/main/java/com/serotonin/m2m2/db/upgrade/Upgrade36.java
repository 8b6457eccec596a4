/*
 * Sets the name column of five tables to varchar(255). The script uses the ${ALTER COLUMN}
 * placeholder instead of a dialect keyword, so this single script is passed for all database
 * types.
 */
package com.serotonin.m2m2.db.upgrade;

public class Upgrade36 extends DBUpgrade {
    @Override
    public void upgrade() throws Exception {
        runScript(script1);
    }

    private final String[] script1 = new String[] { //
            "ALTER TABLE dataSources ${ALTER COLUMN} name ${varchar}(255);", //
            "ALTER TABLE Schedules ${ALTER COLUMN} name ${varchar}(255);", //
            "ALTER TABLE Folders ${ALTER COLUMN} name ${varchar}(255);", //
            "ALTER TABLE LogicBlocks ${ALTER COLUMN} name ${varchar}(255);", //
            "ALTER TABLE mailingLists ${ALTER COLUMN} name ${varchar}(255);" //
    };
}
