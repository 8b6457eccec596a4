/*
 * Schema upgrade that drops the Bindings and Scripts tables and creates Folders, Hierarchy,
 * LogicBlocks and LogicBlockReferences. It then fills Hierarchy from rows that already exist. The
 * first insert files each device under its data source, and the second files each data point under
 * its device. The ${...} tokens in script1 are not SQL and are passed to runScript as they stand.
 */
package com.serotonin.m2m2.db.upgrade;

import com.serotonin.m2m2.vo.hierarchy.HierarchyElement;

public class Upgrade13 extends DBUpgrade {
    @Override
    public void upgrade() throws Exception {
        // Must run before the inserts below, which write into the Hierarchy table that this script
        // creates.
        runScript(script1);

        // Hierarchy.
        ejt.update("INSERT INTO Hierarchy (containerType, containerId, elementType, elementId) " +
                "SELECT '" + HierarchyElement.ElementType.dataSource + "', dataSourceId, '" +
                HierarchyElement.ElementType.device + "', id " +
                "FROM devices");

        // Hierarchy's primary key is (elementType, elementId), so each point gets one container
        // row. Because the element type differs from the device rows above, a device and a point
        // with the same id do not collide.
        ejt.update("INSERT INTO Hierarchy (containerType, containerId, elementType, elementId) " +
                "SELECT '" + HierarchyElement.ElementType.device + "', deviceId, '" +
                HierarchyElement.ElementType.point + "', id " +
                "FROM dataPoints");
    }

    /**
     * LogicBlockReferences rows are deleted along with their logic block through the cascading
     * foreign key. That key is added last because it needs both tables to exist.
     */
    private final String[] script1 = new String[] {
            "DROP TABLE Bindings;",
            "DROP TABLE Scripts;",

            "CREATE TABLE Folders (",
            "  id ${identity},",
            "  name ${varchar}(50) NOT NULL,",
            "  PRIMARY KEY (id)",
            ");",

            "CREATE TABLE Hierarchy (",
            "  containerType ${varchar}(10) NOT NULL,",
            "  containerId ${int} NOT NULL,",
            "  elementType ${varchar}(10) NOT NULL,",
            "  elementId ${int} NOT NULL,",
            "  PRIMARY KEY (elementType, elementId)",
            ");",
            "CREATE INDEX HierarchyIdx1 ON Hierarchy (containerType, containerId);",

            "CREATE TABLE LogicBlocks (",
            "  id ${identity},",
            "  name ${varchar}(50) NOT NULL,",
            "  script ${clob},",
            "  enabled ${char}(1) NOT NULL,",
            "  executionDelaySeconds ${int} NOT NULL,",
            "  logLevel ${varchar}(5) NOT NULL,",
            "  tags ${clob},",
            "  PRIMARY KEY (id)",
            ");",

            "CREATE TABLE LogicBlockReferences (",
            "  logicBlockId ${int} NOT NULL,",
            "  varName ${varchar}(128) NOT NULL,",
            "  input ${char}(1) NOT NULL,",
            "  reference ${varchar}(128),",
            "  seq ${int} NOT NULL,",
            "  PRIMARY KEY (logicBlockId, varName)",
            ");",
            "ALTER TABLE LogicBlockReferences ADD CONSTRAINT LogicBlockReferencesFk FOREIGN KEY (logicBlockId)",
            "  REFERENCES LogicBlocks(id) ON DELETE CASCADE;"
    };
}
