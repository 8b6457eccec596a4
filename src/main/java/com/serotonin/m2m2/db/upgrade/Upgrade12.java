/*
 * Creates the Scripts and Bindings tables in a single script run.
 */
package com.serotonin.m2m2.db.upgrade;

public class Upgrade12 extends DBUpgrade {
    @Override
    public void upgrade() throws Exception {
        runScript(script1);
    }

    /**
     * Each binding row must point at an existing script through BindingsFk1, and script xids are
     * unique.
     */
    private final String[] script1 = new String[] {
            "CREATE TABLE Scripts (",
            "  id ${identity},",
            "  xid ${varchar}(50) NOT NULL,",
            "  name ${varchar}(50) NOT NULL,",
            "  script ${clob},",
            "  tags ${clob},",
            "  PRIMARY KEY (id),",
            "  UNIQUE (xid)",
            ");",
            "CREATE TABLE Bindings (",
            "  id ${identity},",
            "  description ${clob},",
            "  query ${clob},",
            "  scriptId ${int} NOT NULL,",
            "  enabled ${char}(1) NOT NULL,",
            "  PRIMARY KEY (id)",
            ");",
            "ALTER TABLE Bindings ADD CONSTRAINT BindingsFk1 FOREIGN KEY (scriptId) REFERENCES Scripts(id);"};
}
