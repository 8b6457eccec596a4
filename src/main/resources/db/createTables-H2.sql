-- The schema of a new database, at version 10: DBUpgrade runs Upgrade10 and on from here.
-- Statements end with ';' at the end of a line. H2 in MySQL mode.

CREATE TABLE systemSettings (
  settingName varchar(64) NOT NULL,
  settingValue clob,
  PRIMARY KEY (settingName)
);
INSERT INTO systemSettings (settingName, settingValue) VALUES ('databaseSchemaVersion', '10');

CREATE TABLE Users (
  id int NOT NULL auto_increment,
  username varchar(40) NOT NULL,
  password varchar(255) NOT NULL,
  email varchar(100),
  admin char(1) NOT NULL,
  disabled char(1) NOT NULL,
  permissions varchar(255),
  PRIMARY KEY (id)
);
ALTER TABLE Users ADD CONSTRAINT UsersUn1 UNIQUE (username);

CREATE TABLE mailingLists (
  id int NOT NULL auto_increment,
  xid varchar(50) NOT NULL,
  name varchar(40) NOT NULL,
  PRIMARY KEY (id)
);
ALTER TABLE mailingLists ADD CONSTRAINT mailingListsUn1 UNIQUE (xid);

CREATE TABLE dataSources (
  id int NOT NULL auto_increment,
  xid varchar(50) NOT NULL,
  name varchar(40) NOT NULL,
  dataSourceType varchar(40) NOT NULL,
  data blob NOT NULL,
  rtdata blob,
  PRIMARY KEY (id)
);
ALTER TABLE dataSources ADD CONSTRAINT dataSourcesUn1 UNIQUE (xid);

CREATE TABLE devices (
  id int NOT NULL auto_increment,
  xid varchar(50) NOT NULL,
  dataSourceId int NOT NULL,
  name varchar(255) NOT NULL,
  enabled char(1) NOT NULL,
  purgeOverride char(1) NOT NULL,
  purgeType int,
  purgePeriod int,
  data blob NOT NULL,
  PRIMARY KEY (id)
);
ALTER TABLE devices ADD CONSTRAINT devicesUn1 UNIQUE (xid);
ALTER TABLE devices ADD CONSTRAINT devicesFk1 FOREIGN KEY (dataSourceId) REFERENCES dataSources(id);

CREATE TABLE dataPoints (
  id int NOT NULL auto_increment,
  xid varchar(50) NOT NULL,
  dataSourceId int NOT NULL,
  deviceId int NOT NULL,
  engineeringUnits int NOT NULL,
  data blob NOT NULL,
  PRIMARY KEY (id)
);
ALTER TABLE dataPoints ADD CONSTRAINT dataPointsUn1 UNIQUE (xid);
ALTER TABLE dataPoints ADD CONSTRAINT dataPointsFk1 FOREIGN KEY (dataSourceId) REFERENCES dataSources(id);
ALTER TABLE dataPoints ADD CONSTRAINT dataPointsFk2 FOREIGN KEY (deviceId) REFERENCES devices(id);

CREATE TABLE pointEventDetectors (
  id int NOT NULL auto_increment,
  xid varchar(50) NOT NULL,
  alias varchar(255),
  dataPointId int NOT NULL,
  detectorType int NOT NULL,
  alarmLevel int NOT NULL,
  stateLimit double,
  duration int NOT NULL,
  durationType int NOT NULL,
  PRIMARY KEY (id)
);
ALTER TABLE pointEventDetectors ADD CONSTRAINT pointEventDetectorsUn1 UNIQUE (xid);
ALTER TABLE pointEventDetectors ADD CONSTRAINT pointEventDetectorsFk1 FOREIGN KEY (dataPointId) REFERENCES dataPoints(id);

CREATE TABLE events (
  id int NOT NULL auto_increment,
  typeName varchar(32) NOT NULL,
  subtypeName varchar(32),
  typeRef1 int NOT NULL,
  typeRef2 int NOT NULL,
  activeTs bigint NOT NULL,
  rtnApplicable char(1) NOT NULL,
  rtnTs bigint,
  alarmLevel int NOT NULL,
  message clob,
  ackTs bigint,
  ackUserId int,
  PRIMARY KEY (id)
);
CREATE INDEX eventsIdx1 ON events (ackTs);

CREATE TABLE publishers (
  id int NOT NULL auto_increment,
  xid varchar(50) NOT NULL,
  publisherType varchar(40) NOT NULL,
  data blob NOT NULL,
  PRIMARY KEY (id)
);
ALTER TABLE publishers ADD CONSTRAINT publishersUn1 UNIQUE (xid);

CREATE TABLE pointValues (
  id bigint NOT NULL auto_increment,
  dataPointId int NOT NULL,
  dataType int NOT NULL,
  pointValue double,
  ts bigint NOT NULL,
  PRIMARY KEY (id)
);
CREATE INDEX pointValuesIdx1 ON pointValues (dataPointId, ts);

CREATE TABLE pointValueAnnotations (
  pointValueId bigint NOT NULL,
  textPointValueShort varchar(128),
  textPointValueLong clob,
  sourceMessage clob,
  PRIMARY KEY (pointValueId)
);
