/*
 * Reads and writes logic blocks in the LogicBlocks table, along with each block's ordered variable
 * references in LogicBlockReferences. Every read maps rows through LOGIC_BLOCK_RM and then may
 * load the block's references as a second query per block, ordered by seq. Writes go through save,
 * which assigns an xid if none is set. It then runs insert or update in one transaction, and both
 * end by rewriting all of the block's reference rows. Delete removes the block's hierarchy element
 * before removing the block row.
 */
package com.serotonin.m2m2.db.dao;

import com.serotonin.m2m2.vo.hierarchy.HierarchyElement;
import com.serotonin.m2m2.vo.logic.LogLevel;
import com.serotonin.m2m2.vo.logic.LogicBlockReference;
import com.serotonin.m2m2.vo.logic.LogicBlockVO;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.haystack.HDict;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;

public class LogicBlockDao extends BaseDao {

    /**
     * The column order here must match the 1-based indexes read in LogicBlockRowMapper, so
     * reordering or adding columns means changing both.
     */
    private static final String SELECT =
    		"SELECT id, xid, name, script, enabled, scheduled, cronPattern,"
    		+ "   executionDelaySeconds, logLevel, tags FROM LogicBlocks ";
            
    LogicBlockDao() {
        super();
    }

    public List<LogicBlockVO> all(boolean populateReferences) {
    	// The list is sorted by name, and when references are wanted each block costs one extra
    	// query.
    	List<LogicBlockVO> list = query(SELECT + "ORDER BY name", LOGIC_BLOCK_RM);
    	if(populateReferences) {
    		for(LogicBlockVO vo : list) {
    			populateReferences(vo);
    		}
    	}
    	return list;
    }
    
    public void all(boolean populateReferences, final LogicBlockCallback cb) {
        // Unlike the list form, this query has no ORDER BY, so the callback sees blocks in
        // whatever order the database returns them. References are loaded inside the handler, one
        // query per row, while this result set is still being read.
        ejt.query(SELECT,
                new RowCallbackHandler() {
                    public void processRow(ResultSet rs) throws SQLException {
                    	// The row number is passed as 0 because the mapper never reads it.
                    	LogicBlockVO lb = LOGIC_BLOCK_RM.mapRow(rs, 0);
                    	if(populateReferences) {
                    		populateReferences(lb);
                    	}
                    	cb.logicBlock(lb);
                    }
                });
    }
    
    public interface LogicBlockCallback {
    	void logicBlock(LogicBlockVO logicBlock);
    }
    
    
    public LogicBlockVO get(int id) {
    	return _get(SELECT + " WHERE id=?", new Object[] {id});
    }

    public LogicBlockVO get(String xid) {
    	return _get(SELECT + " WHERE xid=?", new Object[]{xid});
    }

    /**
     * References are loaded only when a row was found, so a missing id or xid returns null without
     * a second query.
     */
    private LogicBlockVO _get(String sql, Object[] params) {
    	LogicBlockVO b = queryForObject(sql, params, LOGIC_BLOCK_RM, null);
    	if(b!=null) {
    		populateReferences(b);
    	}
    	return b;
    }

    
    final LogicBlockRowMapper LOGIC_BLOCK_RM = new LogicBlockRowMapper();
    class LogicBlockRowMapper implements RowMapper<LogicBlockVO> {
        @Override
        public LogicBlockVO mapRow(ResultSet rs, int rowNum) throws SQLException {
            LogicBlockVO b = new LogicBlockVO();
            b.setId(rs.getInt(1));
            b.setXid(rs.getString(2));
            b.setName(rs.getString(3));
            b.setScript(rs.getString(4));
            b.setEnabled(charToBool(rs.getString(5)));
            b.setScheduled(charToBool(rs.getString(6)));
            b.setCronPattern(rs.getString(7));
            b.setExecutionDelaySeconds(rs.getInt(8));
            // valueOf throws IllegalArgumentException if the stored text is not exactly a LogLevel
            // constant name. insert and update store getLogLevel().name(), which round-trips.
            b.setLogLevel(LogLevel.valueOf(rs.getString(9)));
            b.setUserTagsZinc(rs.getString(10));
            return b;
        }
    }    
    
    private static final String SELECT_REFERENCES = 
    		"SELECT varName, trigger, reference FROM LogicBlockReferences WHERE logicBlockId=? ORDER BY seq";
    /**
     * The references replace whatever list the block held, in seq order. That order is the list
     * index written by updateReferences.
     */
    public void populateReferences(LogicBlockVO b) {
    	b.setReferences(query(SELECT_REFERENCES, new Object[]{b.getId()}, REFERENCE_RM));
    }
    final ReferenceRowMapper REFERENCE_RM = new ReferenceRowMapper();
    class ReferenceRowMapper implements RowMapper<LogicBlockReference> {
        @Override
        public LogicBlockReference mapRow(ResultSet rs, int rowNum) throws SQLException {
        	LogicBlockReference ref = new LogicBlockReference();
            ref.setVarName(rs.getString(1));
            ref.setTrigger(charToBool(rs.getString(2)));
            ref.setReference(rs.getString(3));
            return ref;
        }
    }
    
    
    private static final String INSERT =
            "INSERT INTO LogicBlocks (xid, name, script, enabled, scheduled, cronPattern,"
    		+ " executionDelaySeconds, logLevel, tags)" 
            + " VALUES (?,?,?,?,?,?,?,?,?)";
    private static final String UPDATE =
            "UPDATE LogicBlocks SET xid=?, name=?, script=?, enabled=?, scheduled=?, cronPattern=?,"
    		+ " executionDelaySeconds=?, logLevel=?, tags=? WHERE id=?";
    private static final String REF_DELETE =
            "DELETE FROM LogicBlockReferences WHERE logicBlockId=?";
    private static final String REF_INSERT =
            "INSERT INTO LogicBlockReferences (logicBlockId, varName, trigger, reference, seq)" 
            + " VALUES (?,?,?,?,?)";
    
    public void save(final LogicBlockVO b) {
        // Both null and "" count as empty, and a fresh random UUID is set on the caller's object
        // before the transaction starts.
        if (StringUtils.isEmpty(b.getXid()))
            b.setXid(UUID.randomUUID().toString());

        getTransactionTemplate().execute(new TransactionCallbackWithoutResult() {
            @Override
            protected void doInTransactionWithoutResult(TransactionStatus status) {
                // An id of -1 marks a block that has not been stored yet, which is how copy forces
                // a new row.
                if (b.getId() == -1)
                    insert(b);
                else
                    update(b);
            }
        });
    }

    /**
     * get returns null when no row has this id, so an unknown id fails here before anything is
     * saved. The xid is cleared so that save generates a new one for the copy.
     */
    public LogicBlockVO copy(int id) {
        LogicBlockVO copy = get(id);
        copy.setId(-1);
        copy.setXid(null);
        save(copy);
        return copy;
    }

    void insert(final LogicBlockVO b) {
        // Create the logic block row in the database.
    	b.setId(ejt.doInsert(INSERT, new Object[] { b.getXid(), b.getName(), b.getScript(),
        		boolToChar(b.isEnabled()), boolToChar(b.isScheduled()), b.getCronPattern(),
        		b.getExecutionDelaySeconds(), b.getLogLevel().name(),
    			b.getUserTagsZinc()}, 
        		new int[] { Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.CHAR, Types.CHAR, Types.VARCHAR,
        				Types.INTEGER, Types.VARCHAR, Types.VARCHAR}));
    	// This must come after setId, or the reference rows would be written with -1 as their
    	// logicBlockId.
    	updateReferences(b);
    }
    
    void update(final LogicBlockVO b) {
    	// The parameter and type arrays follow the UPDATE placeholders, with id last for the WHERE
    	// clause, so the two arrays must stay the same length and order.
    	ejt.update(UPDATE, new Object[] { b.getXid(), b.getName(), b.getScript(),
        		boolToChar(b.isEnabled()), boolToChar(b.isScheduled()), b.getCronPattern(),
        		b.getExecutionDelaySeconds(), b.getLogLevel().name(),
    			b.getUserTagsZinc(), b.getId()}, 
        		new int[] { Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.CHAR, Types.CHAR, Types.VARCHAR, 
        			Types.INTEGER, Types.VARCHAR, Types.VARCHAR, Types.INTEGER});
    	updateReferences(b);
    }
    
    private void updateReferences(final LogicBlockVO b) {
    	// All existing reference rows are deleted and rewritten rather than diffed. An empty
    	// reference list therefore leaves the block with none.
    	ejt.update(REF_DELETE, new Object[]{b.getId()});
    	LogicBlockReference ref;
    	for(int i=0; i<b.getReferences().size(); i++) {
    		ref = b.getReferences().get(i);
            // seq is the list index, so references [a, b, c] are stored with seq 0, 1 and 2 and
            // read back in that order.
            ejt.update(REF_INSERT, new Object[]{b.getId(), ref.getVarName(), boolToChar(ref.isTrigger()), ref.getReference(), i});
    	}
    }
    
    private static final String REF_ATTACH = 
    		"UPDATE LogicBlockReferences SET reference=? WHERE logicBlockId=? AND varName=?";
    public void attachReference(final int logicBlockId, String varName, String reference) {
    	// Only the reference column of the one row matching both block and varName changes. If no
    	// such row exists, the update affects nothing and no row is added.
    	ejt.update(REF_ATTACH, new Object[]{reference, logicBlockId, varName});
    }
    
    public void delete(int id) {
        // The hierarchy entry for this block is removed before the block row itself.
        hierarchyDao.deleteElement(HierarchyElement.ElementType.logicBlock, id);
        ejt.update("DELETE FROM LogicBlocks WHERE id=?", new Object[]{id});
    }

    public void saveUserTags(LogicBlockVO lb, HDict set) {
        // Only the tags column is written, from the given dict's Zinc text. The lb argument
        // supplies just the id, and its own tag field is left as it was.
        ejt.update("UPDATE LogicBlocks SET tags=? WHERE id=?",
        		new Object[] { set.toZinc(), lb.getId() });
    }
}
