/*
 * Adds a nullable intervalLoggingQuantize flag column to dataPoints; existing points get no value
 * in it.
 */
package com.serotonin.m2m2.db.upgrade;

public class Upgrade30 extends DBUpgrade {

    @Override
    public void upgrade() throws Exception {
    	runScript(script1);
    }
    
    private final String[] script1 = new String[]{
    		"ALTER TABLE dataPoints ADD intervalLoggingQuantize ${char}(1);"
    };


}
