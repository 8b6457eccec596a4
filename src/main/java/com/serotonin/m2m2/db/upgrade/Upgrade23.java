package com.serotonin.m2m2.db.upgrade;

public class Upgrade23 extends DBUpgrade {

    /**
     * Order matters. Points go first, then devices, then data sources. The subqueries reach MBUS
     * rows through dataSources and devices, so deleting those first would leave their points and
     * devices orphaned.
     */
    @Override
    public void upgrade() throws Exception {

        // Delete points from MBUS data sources
        ejt.update("DELETE FROM dataPoints WHERE deviceId IN (SELECT id FROM devices WHERE dataSourceId " + 
                    "IN (SELECT id FROM dataSources WHERE dataSourceType='MBUS'))");
        
        // Delete devices from MBUS data sources
        ejt.update("DELETE FROM devices WHERE dataSourceId IN " +
                    "(SELECT id FROM dataSources WHERE dataSourceType='MBUS')");
        
        // Delete MBUS data sources
        ejt.update("DELETE FROM dataSources WHERE dataSourceType='MBUS'");
    }

}
