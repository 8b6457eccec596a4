/*
 * Stores schedules and their ordered events in the Schedules and ScheduleEvents tables and answers
 * most reads from an in-memory map. The constructor loads every schedule row, attaches its events
 * and stores each one by id. The all and get methods read only that map, while getMutable reads
 * fresh from the database. save runs insert or update in one transaction, rewrites the event rows,
 * then reloads the stored schedule into the map. delete and saveUserTags run their SQL first and
 * then adjust the map.
 */
package com.serotonin.m2m2.db.dao;

import com.serotonin.m2m2.rt.dataImage.types.DataValue;
import com.serotonin.m2m2.rt.schedule.ScheduleRT;
import com.serotonin.m2m2.vo.hierarchy.HierarchyElement;
import com.serotonin.m2m2.vo.schedule.MutableScheduleVO;
import com.serotonin.m2m2.vo.schedule.ScheduleEventVO;
import com.serotonin.m2m2.vo.schedule.ScheduleVO;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.haystack.HDict;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;

public class ScheduleDao extends BaseDao {
    // All schedules, with their events, keyed by id.
    final Map<Integer, MutableScheduleVO> cache = new ConcurrentHashMap<Integer, MutableScheduleVO>();

    /**
     * The column order here fixes the indexes 1 to 9 used by ScheduleRowMapper. The trailing space
     * lets getMutable append a WHERE clause directly.
     */
    private final String SELECT = //
            "SELECT id, xid, name, dataTypeId, color, defaultValue, enumeration,   enabled, tags FROM Schedules ";
    private final ScheduleRowMapper scheduleRowMapper = new ScheduleRowMapper();
    /**
     * Ordering by seq returns events in the order updateEvents wrote them, because seq is the
     * event's index in the schedule's list.
     */
    private static final String SELECT_EVENTS = //
            "SELECT startHour, startMin, startSec, endHour, endMin, endSec,   eventValue, scheduleType, weekdays, dateYear, dateMonth, dateDay, endDateYear, endDateMonth,   endDateDay, cronPattern, customRule FROM ScheduleEvents WHERE scheduleId=? ORDER BY seq";
    private static final String INSERT = //
            "INSERT INTO Schedules (xid, name, dataTypeId, color, defaultValue,   enumeration, enabled, tags) VALUES (?,?,?,?,?,?,?,?)";
    private static final String UPDATE = //
            "UPDATE Schedules SET xid=?, name=?, dataTypeId=?, color=?,   defaultValue=?, enumeration=?, enabled=?, tags=? WHERE id=?";
    private static final String EVENT_DELETE = //
            "DELETE FROM ScheduleEvents WHERE scheduleId=?";
    /**
     * The 19 placeholders match, in order, the parameter array built in updateEvents.
     */
    private static final String EVENT_INSERT = //
            "INSERT INTO ScheduleEvents (scheduleId, seq, startHour, startMin,   startSec, endHour, endMin, endSec, eventValue, scheduleType, weekdays, dateYear, dateMonth,   dateDay, endDateYear, endDateMonth, endDateDay, cronPattern, customRule) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

    class ScheduleRowMapper implements RowMapper<MutableScheduleVO> {
        @Override
        public MutableScheduleVO mapRow(ResultSet rs, int rowNum) throws SQLException {
            MutableScheduleVO s = new MutableScheduleVO();
            s.setId(rs.getInt(1));
            s.setXid(rs.getString(2));
            s.setName(rs.getString(3));
            s.setDataTypeId(rs.getInt(4));
            s.setColor(rs.getString(5));
            // The stored default is parsed with the data type read from column 4, so the data type
            // must be set on s before this line.
            s.setDefaultValue(DataValue.stringToValue(rs.getString(6), s.getDataTypeId()));
            // StringUtils.split gives null for a null column and treats adjacent commas as one
            // separator. So "Off,,On" becomes ["Off","On"], and a null column ends up as an empty
            // list.
            String[] enumeration = StringUtils.split(rs.getString(7), ',');
            if (enumeration == null)
                enumeration = new String[0];
            List<String> list = new ArrayList<String>(enumeration.length);
            for (String str : enumeration)
                list.add(str);
            s.setEnumeration(list);
            s.setEnabled(BaseDao.charToBool(rs.getString(8)));
            s.setUserTagsZinc(rs.getString(9));
            return s;
        }
    }

    /**
     * Case-insensitive comparison puts "alpha" before "Beta", whereas natural String order would
     * put "Beta" first.
     */
    class ScheduleSorter implements Comparator<ScheduleVO> {
        @Override
        public int compare(ScheduleVO s1, ScheduleVO s2) {
            return String.CASE_INSENSITIVE_ORDER.compare(s1.getName(), s2.getName());
        }
    }

    /**
     * Runs one schedule query plus one event query per schedule, so the database must be reachable
     * when the DAO is built.
     */
    ScheduleDao() {
        for (MutableScheduleVO s : query(SELECT, scheduleRowMapper)) {
            populateEvents(s);
            cache.put(s.getId(), s);
        }
    }

    public boolean isXidUnique(String xid, int excludeId) {
        return isXidUnique(xid, excludeId, "Schedules");
    }

    public List<ScheduleVO> all() {
        // Sorts a copy of the map's values, so callers can reorder the list freely. The elements
        // are still the cached instances.
        List<ScheduleVO> list = new ArrayList<ScheduleVO>(cache.values());
        Collections.sort(list, new ScheduleSorter());
        return list;
    }

    public ScheduleVO get(int id) {
        return cache.get(id);
    }

    /**
     * Linear scan that returns the first match. Because StringUtils.equals treats two nulls as
     * equal, a null xid can match a schedule whose xid is null.
     */
    public ScheduleVO get(String xid) {
        for (ScheduleVO s : cache.values()) {
            if (StringUtils.equals(s.getXid(), xid))
                return s;
        }
        return null;
    }

    public MutableScheduleVO getMutable(int id) {
        // Bypasses the cache so the caller gets its own instance to edit. Events are loaded only
        // when a schedule came back.
        MutableScheduleVO s = queryForObject(SELECT + "WHERE id=?", new Object[]{id}, scheduleRowMapper, null);
        if (s != null)
            populateEvents(s);
        return s;
    }

    /**
     * Values are parsed with the schedule's data type, and pretty values also use its enumeration,
     * so both must already be set on s.
     */
    private void populateEvents(MutableScheduleVO s) {
        List<ScheduleEventVO> events = query(SELECT_EVENTS, new Object[]{s.getId()}, new EventRowMapper(s));
        for (ScheduleEventVO evo : events)
            evo.setPrettyValue(ScheduleRT.getPrettyValue(evo.getValue(), s.getDataTypeId(), s.getEnumeration()));
        s.setEvents(events);
    }

    static class EventRowMapper implements RowMapper<ScheduleEventVO> {
        private final ScheduleVO parent;

        EventRowMapper(ScheduleVO parent) {
            this.parent = parent;
        }

        @Override
        public ScheduleEventVO mapRow(ResultSet rs, int rowNum) throws SQLException {
            // The pre-increment reads columns 1 through 17 in SELECT_EVENTS order. Adding a column
            // means shifting every read after it.
            int i = 0;
            ScheduleEventVO e = new ScheduleEventVO();
            e.setStartHour(rs.getInt(++i));
            e.setStartMin(rs.getInt(++i));
            e.setStartSec(rs.getInt(++i));
            e.setEndHour(rs.getInt(++i));
            e.setEndMin(rs.getInt(++i));
            e.setEndSec(rs.getInt(++i));
            e.setValue(DataValue.stringToValue(rs.getString(++i), parent.getDataTypeId()));
            // The type column must hold an exact enum constant name, or valueOf throws
            // IllegalArgumentException.
            e.setType(ScheduleEventVO.ScheduleType.valueOf(rs.getString(++i)));

            String[] weekdays = StringUtils.split(rs.getString(++i), ',');
            if (weekdays == null)
                weekdays = new String[0];
            List<ScheduleEventVO.Weekday> list = new ArrayList<ScheduleEventVO.Weekday>(weekdays.length);
            for (String s : weekdays)
                list.add(ScheduleEventVO.Weekday.valueOf(s));
            e.setWeekdays(list);

            e.setDateYear(rs.getInt(++i));
            e.setDateMonth(rs.getInt(++i));
            e.setDateDay(rs.getInt(++i));
            e.setEndDateYear(rs.getInt(++i));
            e.setEndDateMonth(rs.getInt(++i));
            e.setEndDateDay(rs.getInt(++i));
            e.setCronPattern(rs.getString(++i));
            e.setCustomRule(rs.getString(++i));
            return e;
        }
    }

    public void save(final MutableScheduleVO s) {
        getTransactionTemplate().execute(new TransactionCallbackWithoutResult() {
            @Override
            protected void doInTransactionWithoutResult(TransactionStatus status) {
                // An id of -1 marks a schedule that has not been stored yet.
                if (s.getId() == -1)
                    insert(s);
                else
                    update(s);

                // Reload from the database so the cache holds the stored state
                cache.put(s.getId(), getMutable(s.getId()));
            }
        });
    }

    /**
     * The id returned by doInsert is set on s before the hierarchy entry and the events are
     * written, because both of those use s.getId().
     */
    void insert(MutableScheduleVO s) {
        s.setId(ejt.doInsert(
                INSERT,
                new Object[]{s.getXid(), s.getName(), s.getDataTypeId(), s.getColor(),
                        DataValue.valueToString(s.getDefaultValue()), StringUtils.join(s.getEnumeration(), ","),
                        boolToChar(s.isEnabled()), s.getUserTagsZinc()}, new int[]{Types.VARCHAR, Types.VARCHAR,
                        Types.INTEGER, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.CHAR, Types.VARCHAR}));

        // Files the new schedule under the scheduleList container with the value 0.
        hierarchyDao.saveElementContainer(HierarchyElement.ElementType.schedule, s.getId(),
                HierarchyElement.ElementType.scheduleList, 0);

        updateEvents(s);
    }

    /**
     * Rewrites every Schedules column except id, then replaces all events rather than merging
     * them.
     */
    void update(ScheduleVO s) {
        ejt.update(UPDATE, new Object[]{s.getXid(), s.getName(), s.getDataTypeId(), s.getColor(),
                DataValue.valueToString(s.getDefaultValue()), StringUtils.join(s.getEnumeration(), ","),
                boolToChar(s.isEnabled()), s.getUserTagsZinc(), s.getId()}, new int[]{Types.VARCHAR, Types.VARCHAR,
                Types.INTEGER, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.CHAR, Types.VARCHAR, Types.INTEGER});

        updateEvents(s);
    }

    /**
     * Deletes and reinserts all event rows, giving each one seq equal to its list index. Three
     * events get seq 0, 1 and 2. An empty list leaves the schedule with no event rows.
     */
    private void updateEvents(ScheduleVO s) {
        ejt.update(EVENT_DELETE, new Object[]{s.getId()});
        for (int i = 0; i < s.getEvents().size(); i++) {
            ScheduleEventVO e = s.getEvents().get(i);
            ejt.update(EVENT_INSERT,
                    new Object[]{s.getId(), i, e.getStartHour(), e.getStartMin(), e.getStartSec(), e.getEndHour(),
                            e.getEndMin(), e.getEndSec(), DataValue.valueToString(e.getValue()), e.getType().name(),
                            StringUtils.join(e.getWeekdays(), ","), e.getDateYear(), e.getDateMonth(), e.getDateDay(),
                            e.getEndDateYear(), e.getEndDateMonth(), e.getEndDateDay(), e.getCronPattern(),
                            e.getCustomRule()});
        }
    }

    /**
     * Removes the database row, then the hierarchy entry, then the cached schedule, in that order.
     */
    public void delete(final int id) {
        ejt.update("DELETE FROM Schedules WHERE id=?", new Object[]{id});
        hierarchyDao.deleteContainer(HierarchyElement.ElementType.schedule, id);
        cache.remove(id);
    }

    public void saveUserTags(ScheduleVO s, HDict set) {
        String zinc = set.toZinc();
        ejt.update("UPDATE Schedules SET tags=? WHERE id=?", new Object[]{zinc, s.getId()});
        // Updates the cached instance rather than s, so later reads from the map see the same zinc
        // string that was written to the tags column.
        cache.get(s.getId()).setUserTagsZinc(zinc);
    }
}
