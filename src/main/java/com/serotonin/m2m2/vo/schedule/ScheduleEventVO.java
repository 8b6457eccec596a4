/*
 * One entry of a schedule: a time window of hours, minutes and seconds, a rule for which days it
 * applies to and the value it gives. The type field chooses which of the day fields matter, and
 * validate checks only the fields of that type, reporting each problem to the ProcessResult
 * without stopping. The value must match the data type of the parent schedule. The fields marked
 * JsonProperty make up the JSON form; value and prettyValue are not among them.
 */
package com.serotonin.m2m2.vo.schedule;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTimeConstants;

import com.serotonin.json.spi.JsonEntity;
import com.serotonin.json.spi.JsonProperty;
import com.serotonin.m2m2.i18n.ProcessResult;
import com.serotonin.m2m2.i18n.TranslatableException;
import com.serotonin.m2m2.rt.dataImage.types.DataValue;
import com.serotonin.timer.CronExpression;

/**
 * One event of a schedule: the time of day it holds, the days it applies to (by weekdays, a date, a date
 * range, a cron pattern of day fields or a custom rule) and the value it gives.
 */
@JsonEntity
public class ScheduleEventVO implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Chooses which day fields apply: weekdays uses the weekdays list, date uses dateYear,
     * dateMonth and dateDay, dateRange also uses the end date fields, cron uses cronPattern and
     * customRule uses customRule.
     */
    public enum ScheduleType {
        weekdays, date, dateRange, cron, customRule
    }

    /**
     * In Joda's order, Monday first.
     */
    public enum Weekday {
        mon(DateTimeConstants.MONDAY), tue(DateTimeConstants.TUESDAY), wed(DateTimeConstants.WEDNESDAY), thu(
                DateTimeConstants.THURSDAY), fri(DateTimeConstants.FRIDAY), sat(DateTimeConstants.SATURDAY), sun(
                        DateTimeConstants.SUNDAY);

        /**
         * The Joda day number that matches this constant.
         */
        public final int joda;

        private Weekday(int joda) {
            this.joda = joda;
        }
    }

    @JsonProperty
    private int startHour;
    @JsonProperty
    private int startMin;
    @JsonProperty
    private int startSec;
    @JsonProperty
    private int endHour;
    @JsonProperty
    private int endMin;
    @JsonProperty
    private int endSec;
    private DataValue value;
    private String prettyValue;
    @JsonProperty
    private ScheduleType type = ScheduleType.weekdays;
    /**
     * Empty by default, so a new weekdays event fails validation until at least one day is added.
     */
    @JsonProperty
    private List<Weekday> weekdays = new ArrayList<>();
    @JsonProperty
    private int dateYear = -1;
    @JsonProperty
    private int dateMonth;
    @JsonProperty
    private int dateDay;
    @JsonProperty
    private int endDateYear = -1;
    @JsonProperty
    private int endDateMonth;
    @JsonProperty
    private int endDateDay;
    @JsonProperty
    private String cronPattern;
    @JsonProperty
    private String customRule;

    public void validate(ProcessResult result, ScheduleVO parent) {
        // Start and end are checked each on its own; an end earlier than the start is not rejected
        // here.
        if (!validTime(startHour, startMin, startSec))
            result.addContextualMessage("start", "validate.invalidValue");
        if (!validTime(endHour, endMin, endSec))
            result.addContextualMessage("end", "validate.invalidValue");
        if (value == null)
            result.addContextualMessage("value", "validate.required");
        else if (value.getDataType() != parent.getDataTypeId())
            result.addContextualMessage("value", "validate.invalidValue");
        switch (type) {
            case weekdays:
                if (weekdays == null || weekdays.isEmpty())
                    result.addContextualMessage("weekdays", "validate.required");
                break;
            case date:
                // Only the month and day ranges are checked here; the year is not.
                if (dateMonth < 1 || dateMonth > 12 || dateDay < 1 || dateDay > 31)
                    result.addContextualMessage("date", "validate.invalidValue");
                break;
            case dateRange:
                if (dateMonth < 1 || dateMonth > 12 || dateDay < 1 || dateDay > 31 || endDateMonth < 1
                        || endDateMonth > 12 || endDateDay < 1 || endDateDay > 31)
                    result.addContextualMessage("dateRange", "validate.invalidValue");
                break;
            case cron:
                try {
                    // The pattern supplies only the fields after the three leading "*" fields
                    // added here; a parse error or any runtime failure, such as a null pattern, is
                    // reported as an invalid cron.
                    new CronExpression("* * * " + cronPattern);
                } catch (ParseException | RuntimeException e) {
                    result.addContextualMessage("cronPattern", "validate.invalidCron", cronPattern);
                }
                break;
            case customRule:
                try {
                    // The rule is validated by parsing it; the key of the parser's message is
                    // reported under the customRule field.
                    new CustomRule(customRule);
                } catch (TranslatableException e) {
                    result.addContextualMessage("customRule", e.getTranslatableMessage().getKey());
                }
                break;
        }
    }

    private static boolean validTime(int h, int m, int s) {
        // Hours may be 0 to 24 and minutes and seconds 0 to 59, so 24:00:00 passes while 25:00:00
        // and 10:60:00 fail.
        return h >= 0 && h <= 24 && m >= 0 && m < 60 && s >= 0 && s < 60;
    }

    public int getStartHour() {
        return startHour;
    }

    public void setStartHour(int startHour) {
        this.startHour = startHour;
    }

    public int getStartMin() {
        return startMin;
    }

    public void setStartMin(int startMin) {
        this.startMin = startMin;
    }

    public int getStartSec() {
        return startSec;
    }

    public void setStartSec(int startSec) {
        this.startSec = startSec;
    }

    public int getEndHour() {
        return endHour;
    }

    public void setEndHour(int endHour) {
        this.endHour = endHour;
    }

    public int getEndMin() {
        return endMin;
    }

    public void setEndMin(int endMin) {
        this.endMin = endMin;
    }

    public int getEndSec() {
        return endSec;
    }

    public void setEndSec(int endSec) {
        this.endSec = endSec;
    }

    public DataValue getValue() {
        return value;
    }

    public void setValue(DataValue value) {
        this.value = value;
    }

    public String getPrettyValue() {
        return prettyValue;
    }

    public void setPrettyValue(String prettyValue) {
        this.prettyValue = prettyValue;
    }

    public ScheduleType getType() {
        return type;
    }

    public void setType(ScheduleType type) {
        this.type = type;
    }

    public List<Weekday> getWeekdays() {
        return weekdays;
    }

    public void setWeekdays(List<Weekday> weekdays) {
        this.weekdays = weekdays;
    }

    public int getDateYear() {
        return dateYear;
    }

    public void setDateYear(int dateYear) {
        this.dateYear = dateYear;
    }

    public int getDateMonth() {
        return dateMonth;
    }

    public void setDateMonth(int dateMonth) {
        this.dateMonth = dateMonth;
    }

    public int getDateDay() {
        return dateDay;
    }

    public void setDateDay(int dateDay) {
        this.dateDay = dateDay;
    }

    public int getEndDateYear() {
        return endDateYear;
    }

    public void setEndDateYear(int endDateYear) {
        this.endDateYear = endDateYear;
    }

    public int getEndDateMonth() {
        return endDateMonth;
    }

    public void setEndDateMonth(int endDateMonth) {
        this.endDateMonth = endDateMonth;
    }

    public int getEndDateDay() {
        return endDateDay;
    }

    public void setEndDateDay(int endDateDay) {
        this.endDateDay = endDateDay;
    }

    public String getCronPattern() {
        return cronPattern;
    }

    public void setCronPattern(String cronPattern) {
        this.cronPattern = cronPattern;
    }

    public String getCustomRule() {
        return customRule;
    }

    public void setCustomRule(String customRule) {
        this.customRule = customRule;
    }
}
