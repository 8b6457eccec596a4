/*
 * Adds setters and validation to the schedule value object so it can be built from edit forms or
 * imports and checked before saving. setProperties fills the form-editable fields from an
 * attribute map. validate gathers every problem into the caller's ProcessResult instead of
 * throwing. It checks the schedule-level fields first, then hands each event the same result under
 * an indexed context so that event messages stay distinguishable.
 */
package com.serotonin.m2m2.vo.schedule;

import com.serotonin.InvalidArgumentException;
import com.serotonin.json.spi.JsonProperty;
import com.serotonin.m2m2.DataTypes;
import com.serotonin.m2m2.db.dao.BaseDao;
import com.serotonin.m2m2.i18n.ProcessResult;
import com.serotonin.m2m2.i18n.TranslatableMessage;
import com.serotonin.m2m2.rt.dataImage.types.DataValue;
import com.serotonin.m2m2.util.MapWrap;
import com.serotonin.util.ColorUtils;
import com.serotonin.validation.StringValidation;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * A 'mutable' view of a schedule, used for saving/editing schedules.
 */
public class MutableScheduleVO extends ScheduleVO {
    private static final long serialVersionUID = 1L;

    public void setId(final int id) {
        this.id = id;
    }

    @JsonProperty
    public void setXid(final String xid) {
        this.xid = xid;
    }

    @JsonProperty
    public void setName(final String name) {
        this.name = name;
    }

    public void setDataTypeId(final int dataTypeId) {
        this.dataTypeId = dataTypeId;
    }

    @JsonProperty
    public void setColor(final String color) {
        this.color = color;
    }

    public void setDefaultValue(final DataValue defaultValue) {
        this.defaultValue = defaultValue;
    }

    public void setEnumeration(final List<String> enumeration) {
        this.enumeration = enumeration;
    }

    @JsonProperty
    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }

    public void setEvents(final List<ScheduleEventVO> events) {
        this.events = events;
    }

    @JsonProperty
    public void setUserTagsZinc(final String userTagsZinc) {
        this.userTagsZinc = userTagsZinc;
    }

    /**
     * Each field's check chain stops at its first failure, so a blank or over-long xid is never
     * looked up for uniqueness. events is iterated without a null test, so it must be set before
     * this is called.
     */
    public void validate(final ProcessResult result) {
        // The uniqueness lookup passes this schedule's own id along with the xid, so an existing
        // schedule keeping its xid is checked against its own record.
        if (StringUtils.isBlank(xid))
            result.addContextualMessage("xid", "validate.required");
        else if (StringValidation.isLengthGreaterThan(xid, 50))
            result.addMessage("xid", new TranslatableMessage("validate.notLongerThan", 50));
        else if (!BaseDao.scheduleDao.isXidUnique(xid, id))
            result.addContextualMessage("xid", "validate.xidUsed");

        if (StringUtils.isBlank(name))
            result.addContextualMessage("name", "validate.required");
        else if (StringValidation.isLengthGreaterThan(name, 255))
            result.addContextualMessage("name", "validate.nameTooLong");

        // An empty color is allowed. Any other text must be accepted by ColorUtils.toColor, which
        // signals an unparseable value with InvalidArgumentException.
        if (!StringUtils.isEmpty(color)) {
            try {
                ColorUtils.toColor(color);
            } catch (final InvalidArgumentException e) {
                result.addContextualMessage("color", "validate.invalidValue");
            }
        }

        // A default whose data type differs from dataTypeId is rejected, so dataTypeId must
        // already hold the intended type when this runs.
        if (defaultValue == null || defaultValue.toString() == null)
            result.addContextualMessage("defaultValue", "validate.required");
        else if (defaultValue.getDataType() != dataTypeId)
            result.addContextualMessage("defaultValue", "validate.invalidValue");

        // Multistate schedules need an enumeration of at least two distinct states.
        if (dataTypeId == DataTypes.MULTISTATE) {
            if (enumeration == null || enumeration.isEmpty())
                result.addContextualMessage("enumeration", "validate.required");
            else if (enumeration.size() == 1)
                result.addContextualMessage("enumeration", "schedule.enumeration.single");
            else {
                final Set<String> set = new HashSet<>();
                for (final String s : enumeration) {
                    // Only the first repeated state is reported and the scan then stops; for
                    // example, [on, off, on] yields one message naming on.
                    if (set.contains(s)) {
                        result.addContextualMessage("enumeration", "schedule.enumeration.dups", s);
                        break;
                    }
                    set.add(s);
                }
                if (defaultValue != null) {
                    // For multistate schedules the default is an index into the enumeration, so
                    // with three states only 0 to 2 pass. parseDataValue can yield an out-of-range
                    // index from numeric text, and this check is where that is reported.
                    final int i = defaultValue.getIntegerValue();
                    if (i < 0 || i >= enumeration.size())
                        result.addContextualMessage("defaultValue", "validate.invalidValue");
                }
            }
        }

        int i = 0;
        for (final ScheduleEventVO e : events) {
            // The context prefix makes an event's messages appear under event[0], event[1] and so
            // on. popContext restores the outer context before the next event.
            result.pushContext("event[" + (i++) + "]");
            e.validate(result, this);
            result.popContext();
        }
    }

    /**
     * Only the form-editable fields are replaced; id, enabled, events and user tags keep their
     * values. dataTypeId and enumeration are read before the default value because parseDataValue
     * needs both to turn the default's display text into a value.
     */
    public void setProperties(final MapWrap attrs) {
        xid = attrs.getString("xid");
        name = attrs.getString("name");
        dataTypeId = attrs.getInt("dataTypeId");
        color = attrs.getString("color");
        enumeration = parseEnumeration(attrs.getString("enumeration"));
        defaultValue = parseDataValue(attrs.getString("prettyDefaultValue"), dataTypeId, enumeration);
    }
}
