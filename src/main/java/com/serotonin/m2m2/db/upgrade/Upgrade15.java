/*
 * Replaces the input column of LogicBlockReferences with trigger and adds tagOutput. It also
 * widens the Hierarchy type columns to 15 characters. Finally it files every schedule in Hierarchy
 * under a scheduleList container with id 0.
 */
package com.serotonin.m2m2.db.upgrade;

import com.serotonin.m2m2.vo.hierarchy.HierarchyElement;

public class Upgrade15 extends DBUpgrade {
    @Override
    public void upgrade() throws Exception {
        // Runs first so the widened type columns are in place before the schedule rows are
        // inserted.
        runScript(script1);

        // Hierarchy.
        ejt.update("INSERT INTO Hierarchy (containerType, containerId, elementType, elementId) " +
                "SELECT '" + HierarchyElement.ElementType.scheduleList + "', 0, '" +
                HierarchyElement.ElementType.schedule + "', id " +
                "FROM Schedules");
    }

    /**
     * trigger is copied from input before input is dropped, so existing references keep their
     * value.
     */
    private final String[] script1 = new String[] {
            "ALTER TABLE LogicBlockReferences ADD COLUMN trigger ${char}(1);",
            "ALTER TABLE LogicBlockReferences ADD COLUMN tagOutput ${char}(1);",
            "UPDATE LogicBlockReferences SET trigger=input;",
            "ALTER TABLE LogicBlockReferences DROP COLUMN input;",
            "ALTER TABLE Hierarchy ${ALTER COLUMN} containerType ${varchar}(15) NOT NULL;",
            "ALTER TABLE Hierarchy ${ALTER COLUMN} elementType ${varchar}(15) NOT NULL;"
    };

}
