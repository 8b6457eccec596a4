-- Loaded by Upgrade10: the tags the program sets itself, and which entity types carry them.
-- Statements end with ';' at the end of a line.

INSERT INTO TagMetaData (tagKey, tagType, source, runtime) VALUES ('xid', 'str', 'system', 'N');
INSERT INTO TagMetaData (tagKey, tagType, source, runtime) VALUES ('dis', 'str', 'system', 'N');
INSERT INTO TagMetaData (tagKey, tagType, source, runtime) VALUES ('enabled', 'marker', 'system', 'N');
INSERT INTO TagMetaData (tagKey, tagType, source, runtime) VALUES ('path', 'str', 'system', 'N');
INSERT INTO TagMetaData (tagKey, tagType, source, runtime) VALUES ('dataType', 'str', 'system', 'N');
INSERT INTO TagMetaData (tagKey, tagType, source, runtime) VALUES ('dataSourceType', 'str', 'system', 'N');
INSERT INTO TagMetaData (tagKey, tagType, source, runtime) VALUES ('deviceRef', 'ref', 'system', 'N');
INSERT INTO TagMetaData (tagKey, tagType, source, runtime) VALUES ('curVal', 'num', 'system', 'Y');
INSERT INTO TagMetaData (tagKey, tagType, source, runtime) VALUES ('unit', 'str', 'user', 'N');

INSERT INTO EntityTagMetaData (entityType, tagKey, required, editable) VALUES ('dataSource', 'xid', 'Y', 'N');
INSERT INTO EntityTagMetaData (entityType, tagKey, required, editable) VALUES ('dataSource', 'dataSourceType', 'Y', 'N');
INSERT INTO EntityTagMetaData (entityType, tagKey, required, editable) VALUES ('device', 'xid', 'Y', 'N');
INSERT INTO EntityTagMetaData (entityType, tagKey, required, editable) VALUES ('point', 'xid', 'Y', 'N');
INSERT INTO EntityTagMetaData (entityType, tagKey, required, editable) VALUES ('point', 'dataType', 'Y', 'N');
INSERT INTO EntityTagMetaData (entityType, tagKey, required, editable) VALUES ('point', 'deviceRef', 'Y', 'N');
INSERT INTO EntityTagMetaData (entityType, tagKey, required, editable) VALUES ('point', 'unit', 'N', 'Y');
