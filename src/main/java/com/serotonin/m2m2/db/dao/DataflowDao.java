/*
 * Reads and writes dataflow records in the Dataflows table, and tells the runtime's dataflow
 * listeners about creation, enable or disable changes, and deletion. All reads share one SELECT
 * prefix and one row mapper, which rebuilds a DataflowVO from the five selected columns by
 * position. save chooses insert or update from the id. delete removes the dataflow's hierarchy
 * container before its row.
 */
package com.serotonin.m2m2.db.dao;

import com.serotonin.db.MappedRowCallback;
import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.rt.logic.DataflowListener;
import com.serotonin.m2m2.vo.hierarchy.HierarchyElement;
import com.serotonin.m2m2.vo.logic.DataflowVO;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.haystack.HDict;
import org.springframework.jdbc.core.RowMapper;

public class DataflowDao extends BaseDao {

    DataflowDao() {
        super();
    }

    /**
     * The mapper reads columns 1 to 5 by index, so it depends on this column order; queries append
     * their WHERE clause after the trailing space.
     */
    private final String select = "SELECT id, xid, name, enabled, tags "
            + "FROM Dataflows ";

    /**
     * Gets a dataflow by id
     *
     * @param id - id of dataflow to fetch
     * @return DataflowVO
     */
    public DataflowVO get(int id) {
        return queryForObject(select + "WHERE id=?", new Object[] { id}, mapper, null);
    }

    /**
     * Gets a dataflow by xid
     *
     * @param xid - xid of dataflow to fetch
     * @return DataflowVO
     */
    public DataflowVO get(String xid) {
        return queryForObject(select + "WHERE xid=?", new Object[] { xid}, mapper, null);
    }

    /**
     * Gets all dataflows
     *
     * @return list of all dataflows
     */
    public List<DataflowVO> all() {
        return query(select, mapper);
    }

    /**
     * Iterates over all dataflows and passes them one by one to callback
     *
     * @param cb the callback to call for each dataflow
     */
    public void all(DataflowCallback cb) {
        // Rows are handed to cb one by one as they are mapped instead of being collected into a
        // list.
        query(select, null, mapper, new MappedRowCallback<DataflowVO>() {
            @Override
            public void row(DataflowVO item, int index) {
                cb.dataflow(item);
            }
        });
    }

    /*
     * Row Mapper
     */
    private final RowMapper<DataflowVO> mapper = new RowMapper<DataflowVO>() {

        @Override
        public DataflowVO mapRow(ResultSet rs, int rowNum) throws SQLException {
            DataflowVO df = new DataflowVO();
            df.setId(rs.getInt(1));
            df.setXid(rs.getString(2));
            df.setName(rs.getString(3));
            // The enabled flag is stored as a character and converted by charToBool; tags stay as
            // their Zinc text.
            df.setEnabled(charToBool(rs.getString(4)));
            df.setUserTagsZinc(rs.getString(5));
            return df;
        }
    };

    /**
     * Save dataflow
     *
     * @param dataflow
     */
    public void save(DataflowVO dataflow) {
        // A missing or empty xid gets a random UUID before insert or update, so the saved row
        // carries a non-empty xid.
        if (StringUtils.isEmpty(dataflow.getXid()))
            dataflow.setXid(UUID.randomUUID().toString());
        dataflow.resetPathTo();
        // An id of -1 marks an unsaved dataflow; the generated key is set on it before listeners
        // see it.
        if (dataflow.getId() == -1) {
            int id = ejt.doInsert("INSERT INTO Dataflows (xid, name, enabled, tags) VALUES (?,?,?,?)",
                    new Object[] { dataflow.getXid(), dataflow.getName(), boolToChar(dataflow.isEnabled()),
                            dataflow.getUserTagsZinc() });

            dataflow.setId(id);
            for (DataflowListener l : Common.runtimeManager.getDataflowListeners())
                l.dataflowCreated(dataflow);
        } else {
            // The stored state is read before the update so the old enabled flag can be compared;
            // listeners hear only enabled changes, not name, xid or tag edits.
            DataflowVO before = get(dataflow.getId());
            ejt.update("UPDATE Dataflows SET xid=?, name=?, enabled=?, tags=? WHERE id=?",
                    new Object[] { dataflow.getXid(), dataflow.getName(), boolToChar(dataflow.isEnabled()),
                            dataflow.getUserTagsZinc(), dataflow.getId() });
            if (before.isEnabled() != dataflow.isEnabled()) {
                for (DataflowListener l : Common.runtimeManager.getDataflowListeners()) {
                    if (dataflow.isEnabled()) {
                        l.dataflowEnabled(dataflow);
                    } else
                        l.dataflowDisabled(dataflow);
                }
            }
        }
    }

    /**
     * Delete dataflow by id
     *
     * @param id id to delete
     */
    public void delete(int id) {
        // Loaded before deletion so listeners receive the last stored state; if no row was found,
        // the delete still runs but no listener is called.
        DataflowVO before = get(id);

        hierarchyDao.deleteContainer(HierarchyElement.ElementType.dataflow, id);

        ejt.update("DELETE FROM Dataflows WHERE id=?", new Object[] { id });
        if (before != null) {
            for (DataflowListener l : Common.runtimeManager.getDataflowListeners())
                l.dataflowDeleted(before);
        }
    }

    /**
     * Save dataflow Haystack tags to database
     *
     * @param df
     * @param set
     */
    public void saveUserTags(DataflowVO df, HDict set) {
        // Only the tags column is written, from the dictionary's Zinc form; df supplies just the
        // id, and no listener is notified.
        ejt.update("UPDATE Dataflows SET tags=? WHERE id=?", new Object[] { set.toZinc(), df.getId() });
    }

    public static interface DataflowCallback {
        void dataflow(DataflowVO df);
    }
}
