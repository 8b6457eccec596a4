/*
 * Stand-in for the serotonin db library's ExtendedJdbcTemplate: Spring's JdbcTemplate plus the members the
 * DAOs call (doInsert returning the generated key, queryForInt, queryForObject with a default, query with a
 * MappedRowCallback).
 */
package com.serotonin.db.spring;

import com.serotonin.db.MappedRowCallback;

import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.dao.InvalidDataAccessApiUsageException;
import org.springframework.jdbc.core.ArgumentPreparedStatementSetter;
import org.springframework.jdbc.core.ArgumentTypePreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;

public class ExtendedJdbcTemplate extends JdbcTemplate {
    public ExtendedJdbcTemplate() {
    }

    public ExtendedJdbcTemplate(DataSource dataSource) {
        super(dataSource);
    }

    /** Runs the insert and returns the key the database generated for the new row. */
    public int doInsert(String sql, Object[] params) {
        return doInsert(sql, params, null);
    }

    public int doInsert(String sql, Object[] params, int[] types) {
        KeyHolder keyHolder = new GeneratedKeyHolder();
        update(con -> {
            PreparedStatement ps = con.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
            if (types == null)
                new ArgumentPreparedStatementSetter(params).setValues(ps);
            else
                new ArgumentTypePreparedStatementSetter(params, types).setValues(ps);
            return ps;
        }, keyHolder);
        List<Map<String, Object>> keys = keyHolder.getKeyList();
        if (keys.isEmpty() || keys.get(0).isEmpty())
            throw new InvalidDataAccessApiUsageException("No generated key for: " + sql);
        // The first column of the first key row is the identity column.
        return ((Number) keys.get(0).values().iterator().next()).intValue();
    }

    /** A single int (e.g. a COUNT); a NULL or missing value gives 0. */
    public int queryForInt(String sql, Object[] params) {
        List<Integer> list = queryForList(sql, params, Integer.class);
        return list.isEmpty() || list.get(0) == null ? 0 : list.get(0);
    }

    /** The one row mapped, or zeroResult when the query finds no row. */
    public <T> T queryForObject(String sql, Object[] params, RowMapper<T> rowMapper, T zeroResult) {
        List<T> list = query(sql, params, rowMapper);
        return list.isEmpty() ? zeroResult : list.get(0);
    }

    /** Maps each row and hands it to the callback with its index (0, 1, 2 ...). */
    public <T> void query(String sql, Object[] params, RowMapper<T> rowMapper, MappedRowCallback<T> callback) {
        int[] index = new int[1];
        query(sql, params, rs -> {
            callback.row(rowMapper.mapRow(rs, index[0]), index[0]);
            index[0]++;
        });
    }
}
