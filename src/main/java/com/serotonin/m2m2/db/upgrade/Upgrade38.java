/*
 * Creates the Dataflows table with an identity key, a required name, optional tags and an xid that
 * the constraint keeps unique.
 */
package com.serotonin.m2m2.db.upgrade;

public class Upgrade38 extends DBUpgrade {
    @Override
    public void upgrade() throws Exception {
        runScript(script1);
    }

    private final String[] script1 = new String[] { //
            "CREATE TABLE Dataflows (", //
            "  id ${identity},", //
            "  xid ${varchar}(50) NOT NULL,", //
            "  name ${varchar}(255) NOT NULL,", //
            "  tags ${clob},", //
            "  PRIMARY KEY (id)", //
            ");", //
            "ALTER TABLE Dataflows ADD CONSTRAINT DataFlowsUn1 UNIQUE (xid);", //
            };
}
