/*
 * Renames the hierarchy element type value from 'dataFlow' to 'dataflow'.
 */
package com.serotonin.m2m2.db.upgrade;

public class Upgrade39 extends DBUpgrade {
    @Override
    public void upgrade() throws Exception {
        runScript(new String[] {"UPDATE Hierarchy SET elementType='dataflow' WHERE elementType='dataFlow';"});
    }
}
