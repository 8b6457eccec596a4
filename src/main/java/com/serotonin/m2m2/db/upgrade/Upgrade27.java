/*
 * Adds a nullable refInfo column of up to 32 characters to the events table.
 */
package com.serotonin.m2m2.db.upgrade;

public class Upgrade27 extends DBUpgrade {

    @Override
    public void upgrade() throws Exception {
        runScript(script1);
    }
    
    private final String[] script1 = new String[]{
    		"ALTER TABLE events ADD refInfo ${varchar}(32);"
    };


}
