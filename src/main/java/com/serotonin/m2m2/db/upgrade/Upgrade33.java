/*
 * Moves publishers from a single serialized blob to real columns, plus one PublisherEntities row
 * per published point. The first script adds that table and nullable columns. Each publishers row
 * is then deserialized, its settings are written into the columns and the blob is rewritten, and
 * its points are inserted as entities linked into Hierarchy. Only after every row is filled are
 * the columns made NOT NULL by a per-database script. Publisher events are then deleted, and
 * finally slashes in the reference columns of Bindings, LogicBlockReferences and PublisherEntities
 * become colons, which also converts the entity rows inserted earlier in the same run.
 */
package com.serotonin.m2m2.db.upgrade;

import com.serotonin.m2m2.db.DatabaseProxy;
import com.serotonin.m2m2.db.dao.BaseDao;
import com.serotonin.m2m2.module.ModuleRegistry;
import com.serotonin.m2m2.vo.hierarchy.HierarchyElement;
import com.serotonin.m2m2.vo.publish.PublishedPointVO;
import com.serotonin.m2m2.vo.publish.PublisherVO;
import com.serotonin.m2m2.vo.tag.EntityType;
import com.serotonin.m2m2.vo.tag.TagUtils;
import com.serotonin.util.SerializationHelper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.jdbc.core.RowCallbackHandler;

public class Upgrade33 extends DBUpgrade {
    private static final Logger logger = LogManager.getLogger(Upgrade33.class.getName());

    @Override
    public void upgrade() throws Exception {
        // This must run first, because the UPDATE and INSERT statements below write to the columns
        // and the PublisherEntities table that this script creates.
        runScript(script1);

        // Update the publisher definitions
        ejt.query("SELECT id, xid, publisherType, data FROM publishers", new RowCallbackHandler() {
            @Override
            public void processRow(ResultSet rs) throws SQLException {
                // The id is read outside the try block so that the catch can still log and delete
                // this row when deserialization fails.
                final int id = rs.getInt(1);
                final String type = rs.getString(3);
                try {
                    // Column 4 holds the whole serialized publisher, and any failure reading it
                    // jumps to the catch, which drops the publisher.
                    PublisherVO<?> p = (PublisherVO<?>) SerializationHelper.readObjectInContext(rs
                            .getBinaryStream(4));
                    // Id, xid and definition are set from the row's columns and from the registry
                    // lookup on publisherType before the object is serialized back, so the
                    // rewritten blob carries them.
                    p.setId(id);
                    p.setXid(rs.getString(2));
                    p.setDefinition(ModuleRegistry.getPublisherDefinition(type));

                    // Writes the settings into the new columns. The Types array matches the ten
                    // parameters by position, booleans are stored as CHAR through boolToChar, and
                    // the re-serialized object replaces the old blob.
                    ejt.update("UPDATE publishers SET name=?, enabled=?, changesOnly=?, queueWarningSize=?,  "
                            + " queueDiscardSize=?, sendSnapshot=?, snapshotSendPeriodType=?,  "
                            + " snapshotSendPeriods=?, data=? " + " WHERE id=?", new Object[] { p.getName(),
                                    BaseDao.boolToChar(p.isEnabled()), BaseDao.boolToChar(p.isChangesOnly()),
                                    p.getQueueWarningSize(), p.getQueueDiscardSize(),
                                    BaseDao.boolToChar(p.isSendSnapshot()), p.getSnapshotSendPeriodType(),
                                    p.getSnapshotSendPeriods(), SerializationHelper.writeObjectToArray(p), p.getId() },
                            new int[] { Types.VARCHAR, Types.CHAR, Types.CHAR, Types.INTEGER, Types.INTEGER,
                                    Types.CHAR, Types.INTEGER, Types.INTEGER, Types.BINARY, Types.INTEGER });

                    // Create the individual point entries
                    @SuppressWarnings("unchecked")
                    List<PublishedPointVO> points = (List<PublishedPointVO>) p.deletedProperties().get("points");
                    // The points come from the map the deserialized publisher returns from
                    // deletedProperties under the key "points", and each becomes its own entity
                    // row.
                    for (PublishedPointVO point : points) {
                        // doInsert returns the generated key of the new PublisherEntities row, and
                        // the Hierarchy insert uses it as elementId. The reference is the taggable
                        // id built from the point's data point id.
                        int pointId = ejt.doInsert(
                                "INSERT INTO PublisherEntities (publisherId, reference, data) VALUES (?,?,?)",
                                new Object[] { p.getId(), TagUtils.getTaggableId(EntityType.point, point.getDataPointId()),
                                        SerializationHelper.writeObjectToArray(point) }, new int[] { Types.INTEGER,
                                                Types.VARCHAR, Types.BINARY });

                        // Add the points to the hierarchy
                        ejt.update(
                                "INSERT INTO Hierarchy (containerType, containerId, elementType, elementId) VALUES (?,?,?,?)",
                                new Object[] { HierarchyElement.ElementType.publisher.name(), p.getId(),
                                        HierarchyElement.ElementType.publisherPoint.name(), pointId });
                    }
                } catch (Exception e) {
                    // Any exception inside the try block ends here, from reading the blob through
                    // the point inserts. The publisher is logged and its row deleted, and the
                    // exception is not propagated to the query.
                    logger.error("Could not read publisher " + id, e);
                    // Remove the publisher from the database
                    ejt.update("DELETE FROM publishers WHERE id=?", new Object[] { id });
                }
            }
        });

        // Make the new publisher columns required
        Map<String, String[]> script = new HashMap<>();
        // Each database type name maps to a dialect: MSSQL shares the Derby ALTER COLUMN form and
        // MySQL shares the H2 MODIFY COLUMN form. This runs after the row pass because rows still
        // holding nulls would block NOT NULL.
        script.put(DatabaseProxy.DatabaseType.DERBY.name(), script2MSSQL_DERBY);
        script.put(DatabaseProxy.DatabaseType.H2.name(), script2MYSQL_H2);
        script.put(DatabaseProxy.DatabaseType.MSSQL.name(), script2MSSQL_DERBY);
        script.put(DatabaseProxy.DatabaseType.MYSQL.name(), script2MYSQL_H2);
        script.put(DatabaseProxy.DatabaseType.POSTGRES.name(), script2POSTGRES);
        runScript(script);

        // Drop publisher events
        ejt.update("DELETE FROM events WHERE typeName='PUBLISHER'");

        // Update references to replace slashes in Bindings
        ejt.query("SELECT id, sourceReference FROM Bindings", new RowCallbackHandler() {
            @Override
            public void processRow(ResultSet rs) throws SQLException {
                // Only the id and the reference are read, and each row is rewritten with its own
                // UPDATE.
                int id = rs.getInt(1);
                String ref = rs.getString(2);
                // replaceAll takes a regex, but a slash has no special meaning in it, so every
                // slash is replaced literally; for example "a/b/c" becomes "a:b:c".
                ejt.update("UPDATE Bindings SET sourceReference=? WHERE id=?",
                        new Object[] { ref.replaceAll("/", ":"), id });
            }
        });

        // Update references to replace slashes in LogicBlockReferences
        ejt.query("SELECT logicBlockId, varName, reference FROM LogicBlockReferences", new RowCallbackHandler() {
            @Override
            public void processRow(ResultSet rs) throws SQLException {
                // LogicBlockReferences has no single id column, so each row is matched by the pair
                // of logicBlockId and varName.
                int id = rs.getInt(1);
                String var = rs.getString(2);
                String ref = rs.getString(3);
                ejt.update("UPDATE LogicBlockReferences SET reference=? WHERE logicBlockId=? AND varName=?",
                        new Object[] { ref.replaceAll("/", ":"), id, var });
            }
        });

        // Update references to replace slashes in PublisherEntities
        ejt.query("SELECT id, reference FROM PublisherEntities", new RowCallbackHandler() {
            @Override
            public void processRow(ResultSet rs) throws SQLException {
                // This pass comes after the publisher pass so that references written by the
                // inserts above are converted too.
                int id = rs.getInt(1);
                String ref = rs.getString(2);
                ejt.update("UPDATE PublisherEntities SET reference=? WHERE id=?",
                        new Object[] { ref.replaceAll("/", ":"), id });
            }
        });
    }

    /**
     * The columns are added without NOT NULL because existing publisher rows have no values for
     * them yet. Every PublisherEntities row must name an existing publisher through the foreign
     * key.
     */
    private final String[] script1 = { //

            "CREATE TABLE PublisherEntities (", //
            "  id ${identity},", //
            "  publisherId ${int} NOT NULL,", //
            "  reference ${varchar}(128) NOT NULL,", //
            "  data ${blob},", //
            "  PRIMARY KEY (id)", //
            ");", //
            "ALTER TABLE PublisherEntities ADD CONSTRAINT PublisherEntitiesFk FOREIGN KEY (publisherId) ", //
            "  REFERENCES publishers(id);", //

            "ALTER TABLE publishers ADD name ${varchar};", //
            "ALTER TABLE publishers ADD enabled ${char};", //
            "ALTER TABLE publishers ADD changesOnly ${char};", //
            "ALTER TABLE publishers ADD queueWarningSize ${int};", //
            "ALTER TABLE publishers ADD queueDiscardSize ${int};", //
            "ALTER TABLE publishers ADD sendSnapshot ${char};", //
            "ALTER TABLE publishers ADD snapshotSendPeriodType ${int};", //
            "ALTER TABLE publishers ADD snapshotSendPeriods ${int};", //
            "ALTER TABLE publishers ADD tags ${clob};", //
    };

    /**
     * The MySQL and H2 form restates each column's type with MODIFY COLUMN. Here the first five
     * columns become required and the three snapshot columns stay NULL.
     */
    private final String[] script2MYSQL_H2 = new String[] { //
            "ALTER TABLE publishers MODIFY COLUMN name ${varchar} NOT NULL;", //
            "ALTER TABLE publishers MODIFY COLUMN enabled ${char} NOT NULL;", //
            "ALTER TABLE publishers MODIFY COLUMN changesOnly ${char} NOT NULL;", //
            "ALTER TABLE publishers MODIFY COLUMN queueWarningSize ${int} NOT NULL;", //
            "ALTER TABLE publishers MODIFY COLUMN queueDiscardSize ${int} NOT NULL;", //
            "ALTER TABLE publishers MODIFY COLUMN sendSnapshot ${char} NULL;", //
            "ALTER TABLE publishers MODIFY COLUMN snapshotSendPeriodType ${int} NULL;", //
            "ALTER TABLE publishers MODIFY COLUMN snapshotSendPeriods ${int} NULL;", //
    };

    /**
     * The Derby and MSSQL form makes all eight columns NOT NULL, while the tags column added
     * earlier stays nullable.
     */
    private final String[] script2MSSQL_DERBY = new String[] { //
            "ALTER TABLE publishers ALTER COLUMN name NOT NULL;", //
            "ALTER TABLE publishers ALTER COLUMN enabled NOT NULL;", //
            "ALTER TABLE publishers ALTER COLUMN changesOnly NOT NULL;", //
            "ALTER TABLE publishers ALTER COLUMN queueWarningSize NOT NULL;", //
            "ALTER TABLE publishers ALTER COLUMN queueDiscardSize NOT NULL;", //
            "ALTER TABLE publishers ALTER COLUMN sendSnapshot NOT NULL;", //
            "ALTER TABLE publishers ALTER COLUMN snapshotSendPeriodType NOT NULL;", //
            "ALTER TABLE publishers ALTER COLUMN snapshotSendPeriods NOT NULL;", //
    };

    /**
     * The Postgres form applies SET NOT NULL to the same eight columns.
     */
    private final String[] script2POSTGRES = new String[] { //
            "ALTER TABLE publishers ALTER COLUMN name SET NOT NULL;", //
            "ALTER TABLE publishers ALTER COLUMN enabled SET NOT NULL;", //
            "ALTER TABLE publishers ALTER COLUMN changesOnly SET NOT NULL;", //
            "ALTER TABLE publishers ALTER COLUMN queueWarningSize SET NOT NULL;", //
            "ALTER TABLE publishers ALTER COLUMN queueDiscardSize SET NOT NULL;", //
            "ALTER TABLE publishers ALTER COLUMN sendSnapshot SET NOT NULL;", //
            "ALTER TABLE publishers ALTER COLUMN snapshotSendPeriodType SET NOT NULL;", //
            "ALTER TABLE publishers ALTER COLUMN snapshotSendPeriods SET NOT NULL;", //
    };
}
