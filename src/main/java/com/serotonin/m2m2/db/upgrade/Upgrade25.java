/*
 * Creates the Bindings table. Each row links a sourceReference string to a targetId, with an
 * optional script and a required enabled flag.
 */
package com.serotonin.m2m2.db.upgrade;

public class Upgrade25 extends DBUpgrade {
    @Override
    public void upgrade() throws Exception {
        runScript(script1);
    }

    private final String[] script1 = new String[] {
            "CREATE TABLE Bindings (",
            "  id ${identity},",
            "  sourceReference ${varchar}(128) NOT NULL,",
            "  targetId ${int} NOT NULL,",
            "  script ${clob},",
            "  enabled ${char}(1) NOT NULL,",
            "  PRIMARY KEY (id)",
            ");"
    };
}
