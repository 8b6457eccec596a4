/*
 * Recreates ScheduleEventsFk so that deleting a schedule also deletes its ScheduleEvents rows.
 */
package com.serotonin.m2m2.db.upgrade;

public class Upgrade18 extends DBUpgrade {
    @Override
    public void upgrade() throws Exception {
        runScript(script1);
    }
    
    /**
     * The old constraint has to be dropped first because the new one reuses its name.
     */
    private final String[] script1 = new String[]{
    		"ALTER TABLE ScheduleEvents ${DROP FOREIGN KEY} ScheduleEventsFk;",
    		"ALTER TABLE ScheduleEvents ADD CONSTRAINT ScheduleEventsFk FOREIGN KEY (scheduleId)" + 
    		" REFERENCES Schedules(id) ON DELETE CASCADE;"

    };


}
