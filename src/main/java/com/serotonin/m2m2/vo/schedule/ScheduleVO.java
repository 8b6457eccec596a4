/*
 * Holds a schedule's configuration (data type, default value, optional multistate state names and
 * events) and shares it with the tagging, hierarchy and JSON import/export layers. The static
 * parsers turn display text into values and state lists, and the mutable subclass also uses them
 * for form input. Tag output mixes stored fields with live state fetched from the runtime manager
 * by id. getChanges builds its own ScheduleRT from this object to replay value changes. JSON
 * reading must take the enumeration and data type before any value, because values are parsed
 * against both.
 */
package com.serotonin.m2m2.vo.schedule;

import com.serotonin.json.JsonException;
import com.serotonin.json.JsonReader;
import com.serotonin.json.ObjectWriter;
import com.serotonin.json.spi.JsonProperty;
import com.serotonin.json.spi.JsonSerializable;
import com.serotonin.json.type.JsonArray;
import com.serotonin.json.type.JsonObject;
import com.serotonin.json.type.JsonValue;
import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.DataTypes;
import com.serotonin.m2m2.db.dao.BaseDao;
import com.serotonin.m2m2.i18n.TranslatableMessage;
import com.serotonin.m2m2.rt.dataImage.PointValueTime;
import com.serotonin.m2m2.rt.dataImage.types.DataValue;
import com.serotonin.m2m2.rt.dataImage.types.MultistateValue;
import com.serotonin.m2m2.rt.schedule.ScheduleRT;
import com.serotonin.m2m2.vo.EmportUtils;
import com.serotonin.m2m2.vo.User;
import com.serotonin.m2m2.vo.dataSource.EntityVO;
import com.serotonin.m2m2.vo.hierarchy.HierarchyElement;
import com.serotonin.m2m2.vo.hierarchy.PathRenderer;
import com.serotonin.m2m2.vo.tag.EntityType;
import com.serotonin.m2m2.vo.tag.TagUtils;
import com.serotonin.m2m2.vo.tag.Taggable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.haystack.HDict;
import org.haystack.HDictBuilder;

public class ScheduleVO extends EntityVO implements Taggable, HierarchyElement, JsonSerializable {
    private static final long serialVersionUID = 1L;

    /**
     * Multistate text is resolved first as a state name, then as a plain index, then falls back to
     * 0. With enumeration [off, on], "on" gives 1, "1" gives 1 and "x" gives 0, and the parsed
     * index is not range-checked here. Without an enumeration, index stays 0, so the text is not
     * consulted at all. Other data types go through DataValue.stringToValue.
     */
    public static DataValue parseDataValue(final String s, final int dataTypeId, final List<String> enumeration) {
        DataValue dv;
        // Multistate values are looked up in the enumeration.
        if (dataTypeId == DataTypes.MULTISTATE) {
            int index = 0;
            if (enumeration != null)
                index = enumeration.indexOf(s);
            if (index == -1) {
                // See if it's just the index
                try {
                    index = Integer.parseInt(s);
                } catch (final NumberFormatException e) {
                    // Nope, just default to 0.
                    index = 0;
                }
            }
            dv = new MultistateValue(index);
        } else {
            dv = DataValue.stringToValue(s, dataTypeId);
        }
        return dv;
    }

    /**
     * Splits comma-separated state names and trims each one, dropping empty pieces, so "off,,on"
     * gives [off, on]. The emptiness test runs before trimming, so a piece made only of spaces is
     * kept as an empty string. Null input gives null, not an empty list.
     */
    public static List<String> parseEnumeration(final String enumeration) {
        if (enumeration == null)
            return null;

        final List<String> result = new ArrayList<>();
        for (String s : enumeration.split(",")) {
            if (!StringUtils.isEmpty(s)) {
                s = s.trim();
                result.add(s);
            }
        }
        return result;
    }

    /**
     * -1 marks a schedule that has not been saved yet, which is what isNew tests for.
     */
    int id = -1;
    /**
     * Marked for JSON output but not for reading through this field.
     */
    @JsonProperty(read = false)
    String xid;
    @JsonProperty
    String name;
    /**
     * dataTypeId, defaultValue, enumeration and events carry no JsonProperty; jsonWrite and
     * jsonRead write and read them by hand.
     */
    int dataTypeId;
    @JsonProperty
    String color;
    DataValue defaultValue;
    List<String> enumeration;
    @JsonProperty
    boolean enabled;
    List<ScheduleEventVO> events;
    @JsonProperty
    String userTagsZinc;

    public boolean isNew() {
        return id == -1;
    }

    @Override
    public String getXid() {
        return xid;
    }

    @Override
    public String getName() {
        return name;
    }

    public int getDataTypeId() {
        return dataTypeId;
    }

    public String getColor() {
        return color;
    }

    public DataValue getDefaultValue() {
        return defaultValue;
    }

    public List<String> getEnumeration() {
        return enumeration;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public List<ScheduleEventVO> getEvents() {
        return events;
    }

    public String getUserTagsZinc() {
        return userTagsZinc;
    }

    /**
     * Display form of the default, which uses the state name for multistate values. jsonWrite
     * exports this form, and parseDataValue reads it back on import.
     */
    public String getPrettyDefaultValue() {
        return ScheduleRT.getPrettyValue(defaultValue, dataTypeId, enumeration);
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public EntityType entityType() {
        return EntityType.schedule;
    }

    /**
     * Builds the Haystack system tags: identity, data type code, the cur marker, the slash path
     * and the parent reference, followed by live status. A schedule with no runtime object is
     * reported as disabled and gets no curVal. STOPPED and STOPPING also map to disabled, FAULT
     * maps to fault, and every other run status maps to ok. The fault marker is added whenever the
     * runtime reports faults, whatever the run status.
     */
    @Override
    public void addSystemTags(final HDictBuilder builder) {
        builder.add("xid", xid);
        builder.add("dis", name);

        builder.add("dataType", DataTypes.CODES.getCode(dataTypeId));
        builder.add("cur");

        // Add the path element.
        builder.add("path", PathRenderer.SLASH.render(pathTo()));

        // Add the reference to the parent.
        TagUtils.addParentRef(this, builder);

        final ScheduleRT rt = Common.runtimeManager.getSchedule(id);
        if (rt == null)
            builder.add("curStatus", "disabled");
        else {
            switch (rt.getRunStatus()) {
            case FAULT:
                builder.add("curStatus", "fault");
                break;
            case STOPPED:
            case STOPPING:
                builder.add("curStatus", "disabled");
                break;
            default:
                builder.add("curStatus", "ok");
            }
            builder.add("curVal", TagUtils.dataValueToHVal(rt.getPresentValue()));
            if (rt.hasFaults())
                builder.add("fault");
        }
    }

    @Override
    public void addUserTags(final HDictBuilder builder) {
        TagUtils.addZincTags(builder, userTagsZinc);
    }

    /**
     * Grants access to every user.
     */
    @Override
    public boolean permission(final User user) {
        return true;
    }

    @Override
    public void saveUserTags(final HDict set) {
        BaseDao.scheduleDao.saveUserTags(this, set);
    }

    @Override
    public ElementType getElementType() {
        return ElementType.schedule;
    }

    @Override
    public TranslatableMessage getConfigurationDescription() {
        return new TranslatableMessage("common.default", xid);
    }

    /**
     * Replays changes from from toward to using a fresh ScheduleRT built from this object, not the
     * running one. The value at from is recorded first, and from is bumped by one millisecond so
     * the next-change search starts after it. Each loop step jumps to the next change time and
     * records the value there, so with from 0, to 100 and changes at 50 and 150, the entries fall
     * at 0, 50 and 150.
     */
    public List<PointValueTime> getChanges(long from, final long to) {
        final ScheduleRT rt = new ScheduleRT(this);

        final List<PointValueTime> pvts = new ArrayList<>();

        DataValue presentValue = rt.getPresentValue(from);
        if (presentValue != null)
            pvts.add(new PointValueTime(presentValue, from++));

        while (from < to) {
            from = rt.getNextChangeTime(from);
            presentValue = rt.getPresentValue(from);
            pvts.add(new PointValueTime(presentValue, from));
        }

        return pvts;
    }

    //
    // Json
    //
    @Override
    public void jsonWrite(final ObjectWriter writer) throws IOException, JsonException {
        EmportUtils.writeDataType(writer, dataTypeId);
        writer.writeEntry("enumeration", enumeration);
        writer.writeEntry("defaultValue", getPrettyDefaultValue());
        writer.writeEntry("events", events);
    }

    /**
     * Enumeration and data type are read before the default value because readDataValue parses
     * against both.
     */
    @Override
    public void jsonRead(final JsonReader reader, final JsonObject jsonObject) throws JsonException {
        JsonArray enumArray = jsonObject.getJsonArray("enumeration");
        if (enumArray != null) {
            enumeration = new ArrayList<>();
            for (final JsonValue jv : enumArray)
                enumeration.add((String) jv.toNative());
        }

        final Integer value = EmportUtils.readDataType(jsonObject, DataTypes.IMAGE);
        if (value != null)
            dataTypeId = value.intValue();

        defaultValue = readDataValue(jsonObject, "defaultValue", defaultValue);

        // events is always replaced, so it becomes an empty list when the JSON has no events
        // array.
        events = new ArrayList<>();
        final JsonArray jsonEvents = jsonObject.getJsonArray("events");
        if (jsonEvents != null) {
            for (final JsonValue jv : jsonEvents) {
                final JsonObject jsonEvent = jv.toJsonObject();

                final ScheduleEventVO evo = reader.read(ScheduleEventVO.class, jsonEvent);
                // Event values are converted with DataValue.stringToValue using the schedule's
                // data type, not through the enumeration-name lookup used for the default.
                evo.setValue(DataValue.stringToValue(jsonEvent.getString("value"), dataTypeId));
                events.add(evo);
            }
        }
    }

    /**
     * Returns def when the key is absent, so an import without defaultValue keeps the current
     * default.
     */
    private DataValue readDataValue(final JsonObject jsonObject, final String key, final DataValue def) {
        final String s = jsonObject.getString(key);
        if (s != null)
            return parseDataValue(s, dataTypeId, enumeration);
        return def;
    }
}
