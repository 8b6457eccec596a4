/*
 * Splits the single stateLimit of point event detectors into separate lowLimit and highLimit
 * columns.
 */
package com.serotonin.m2m2.db.upgrade;

public class Upgrade17 extends DBUpgrade {
    @Override
    public void upgrade() throws Exception {
        runScript(script1);
    }
    
    /**
     * Both new columns are filled from stateLimit before it is dropped, so each detector starts
     * with equal low and high limits.
     */
    private final String[] script1 = new String[]{
    		"ALTER TABLE pointEventDetectors ADD COLUMN lowLimit ${double};",
    		"ALTER TABLE pointEventDetectors ADD COLUMN highLimit ${double};",
    		"UPDATE pointEventDetectors SET lowLimit=stateLimit, highLimit=stateLimit;",
    		"ALTER TABLE pointEventDetectors DROP COLUMN stateLimit;"
    };


}
