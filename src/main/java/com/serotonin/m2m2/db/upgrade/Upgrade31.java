/*
 * Adds a nullable clob tags column to Folders, left empty for existing folders.
 */
package com.serotonin.m2m2.db.upgrade;

public class Upgrade31 extends DBUpgrade {

    @Override
    public void upgrade() throws Exception {
        runScript(script1);
    }
    
    private final String[] script1 = new String[]{
            "ALTER TABLE Folders ADD tags ${clob};"
    };


}
