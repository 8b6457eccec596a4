/*
 * Adds the tables for schedules and their events in a single script run.
 */
package com.serotonin.m2m2.db.upgrade;

public class Upgrade11 extends DBUpgrade {
    @Override
    public void upgrade() throws Exception {
        runScript(script1);
    }

    /**
     * Schedules have a unique xid. Each ScheduleEvents row is keyed by its schedule id and a
     * sequence number, with a foreign key back to Schedules, so an event can only reference an
     * existing schedule. Events store start and end times split into hour, minute and second, plus
     * nullable weekday, date, end-date, cron and custom-rule columns.
     */
    private final String[] script1 = new String[] {
            "CREATE TABLE Schedules (",
            "  id ${identity},",
            "  xid ${varchar}(50) NOT NULL,",
            "  name ${varchar}(50) NOT NULL,",
            "  dataTypeId ${int} NOT NULL,",
            "  color ${varchar}(20),",
            "  defaultValue ${varchar}(255) NOT NULL,",
            "  enumeration ${varchar}(255),",
            "  enabled ${char}(1) NOT NULL,",
            "  tags ${clob},",
            "  PRIMARY KEY (id)",
            ");",
            "ALTER TABLE Schedules ADD CONSTRAINT SchedulesUn1 UNIQUE (xid);",
            "CREATE TABLE ScheduleEvents (",
            "  scheduleId ${int} NOT NULL,",
            "  seq ${int} NOT NULL,",
            "  startHour ${int} NOT NULL,",
            "  startMin ${int} NOT NULL,",
            "  startSec ${int} NOT NULL,",
            "  endHour ${int} NOT NULL,",
            "  endMin ${int} NOT NULL,",
            "  endSec ${int} NOT NULL,",
            "  eventValue ${varchar}(255) NOT NULL,",
            "  scheduleType ${varchar}(10) NOT NULL,",
            "  weekdays ${varchar}(255),",
			"  dateYear ${int},",
			"  dateMonth ${int},",
			"  dateDay ${int},",
			"  endDateYear ${int},",
			"  endDateMonth ${int},",
			"  endDateDay ${int},",
            "  cronPattern ${varchar}(255),",
			"  customRule ${varchar}(20),",
            "  PRIMARY KEY (scheduleId, seq)",
            ");",
            "ALTER TABLE ScheduleEvents ADD CONSTRAINT ScheduleEventsFk FOREIGN KEY (scheduleId) REFERENCES Schedules(id);"};
}
