/*
 * Upgrades the schema to hold tags. It adds tag metadata tables and tags columns, loads static
 * table data, converts each data point's engineering unit into a Haystack unit tag, and then drops
 * the old unit column. The steps must run in this order: the update writes the tags column created
 * by script1, and it reads engineeringUnits before script2 removes that column.
 */
package com.serotonin.m2m2.db.upgrade;

import com.serotonin.ShouldNeverHappenException;
import com.serotonin.m2m2.Common;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Map;

import org.haystack.HDictBuilder;

public class Upgrade10 extends DBUpgrade {
    @Override
    public void upgrade() throws Exception {
        runScript(script1);

        // Load the default static table contents.
        try {
            // Script output goes to staticData.log in the logs directory, and a missing file is
            // rethrown as ShouldNeverHappenException.
            Common.databaseProxy.runScriptFile(Common.MA_HOME + "/db/staticData.sql", new FileOutputStream(new File(
                    Common.getLogsDir(), "staticData.log")));
        }
        catch (FileNotFoundException e) {
            throw new ShouldNeverHappenException(e);
        }

        // Migrate the engineering units to tags.
        for (Map<String, Object> map : ejt.queryForList("SELECT id, engineeringUnits FROM dataPoints")) {
            int id = (Integer) map.get("id");
            int unitId = (Integer) map.get("engineeringUnits");
            // Points with unit id -1 or 95 are left without tags.
            if (unitId != -1 && unitId != 95) {
                // The unit text is a translated abbreviation; for unit id 5 it is looked up under
                // the key engUnit.abbr.5.
                String unit = Common.translate("engUnit.abbr." + unitId);
                HDictBuilder builder = new HDictBuilder();
                builder.add("unit", unit);

                // The tags column receives a Zinc-encoded dict with a single unit entry,
                // overwriting any tags already there.
                ejt.update("UPDATE dataPoints SET tags=? WHERE id=?", new Object[] { builder.toDict().toZinc(), id });
            }
        }

        runScript(script2);
    }

    /**
     * The tags columns added here must exist before the unit migration loop writes to them.
     */
    private final String[] script1 = new String[] {
            "CREATE TABLE TagMetaData (",
            "  tagKey ${varchar}(255) NOT NULL,",
            "  tagType ${varchar}(20) NOT NULL,",
            "  source ${varchar}(20) NOT NULL,",
            "  runtime ${char}(1) NOT NULL,",
            "  PRIMARY KEY (tagKey)",
            ");",
            "CREATE TABLE EntityTagMetaData (",
            "  entityType ${varchar}(20) NOT NULL,",
            "  tagKey ${varchar}(255) NOT NULL,",
            "  required ${char}(1) NOT NULL,",
            "  editable ${char}(1) NOT NULL,",
            "  PRIMARY KEY (entityType, tagKey)",
            ");",
            "ALTER TABLE EntityTagMetaData ADD CONSTRAINT EntityTagMetaDataFk FOREIGN KEY (tagKey)",
            "    REFERENCES TagMetaData(tagKey);",
            "ALTER TABLE dataSources ADD COLUMN tags ${clob};",
            "ALTER TABLE devices ADD COLUMN tags ${clob};",
            "ALTER TABLE dataPoints ADD COLUMN tags ${clob};" };

    private final String[] script2 = new String[] { "ALTER TABLE dataPoints DROP COLUMN engineeringUnits;" };
}
