/*
 * Holds the SNMP settings of one data point and turns them into its runtime locator. The fields
 * are filled by the setters, by setProperties from a MapWrap or by Java deserialization, and
 * validate checks them afterwards; setProperties itself never rejects a value. The set type
 * decides whether the point can be written, and SET_TYPE_CODES maps it to the text used in exports
 * and audit messages.
 */
package com.serotonin.m2m2.snmp.vo;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

import com.serotonin.m2m2.DataTypes;
import com.serotonin.m2m2.i18n.ProcessResult;
import com.serotonin.m2m2.i18n.TranslatableMessage;
import com.serotonin.m2m2.rt.dataSource.LocatorRT;
import com.serotonin.m2m2.snmp.rt.SnmpPointLocatorRT;
import com.serotonin.m2m2.util.ExportCodes;
import com.serotonin.m2m2.util.MapWrap;
import com.serotonin.m2m2.vo.dataSource.DataSourceVO;
import com.serotonin.m2m2.vo.dataSource.PointLocatorVO;

/**
 * Locates a point at an OID of the data source's agent: its data type and the SNMP type a set is sent
 * with (NONE: the point is read only).
 */
public class SnmpPointLocatorVO extends PointLocatorVO {
    private static final long serialVersionUID = -1;
    /**
     * Written as the first int of the serialized form so readObject can tell which layout follows;
     * layout 1 is the only one read.
     */
    private static final int version = 1;

    public interface SetTypes {
        int NONE = 0;
        int INTEGER_32 = 1;
        int OCTET_STRING = 2;
        int OID = 3;
        int IP_ADDRESS = 4;
        int COUNTER_32 = 5;
        int GAUGE_32 = 6;
        int TIME_TICKS = 7;
        int OPAQUE = 8;
        int COUNTER_64 = 9;
    }

    /**
     * Filled once in the static block, in SetTypes order; validate relies on isValidId here, so a
     * set type added to SetTypes but not to this table fails validation.
     */
    public static final ExportCodes SET_TYPE_CODES = new ExportCodes();
    static {
        SET_TYPE_CODES.addElement(SetTypes.NONE, "NONE");
        SET_TYPE_CODES.addElement(SetTypes.INTEGER_32, "INTEGER_32");
        SET_TYPE_CODES.addElement(SetTypes.OCTET_STRING, "OCTET_STRING");
        SET_TYPE_CODES.addElement(SetTypes.OID, "OID");
        SET_TYPE_CODES.addElement(SetTypes.IP_ADDRESS, "IP_ADDRESS");
        SET_TYPE_CODES.addElement(SetTypes.COUNTER_32, "COUNTER_32");
        SET_TYPE_CODES.addElement(SetTypes.GAUGE_32, "GAUGE_32");
        SET_TYPE_CODES.addElement(SetTypes.TIME_TICKS, "TIME_TICKS");
        SET_TYPE_CODES.addElement(SetTypes.OPAQUE, "OPAQUE");
        SET_TYPE_CODES.addElement(SetTypes.COUNTER_64, "COUNTER_64");
    }

    private String oid = "";
    private int dataTypeId = DataTypes.NUMERIC;
    private int setType = SetTypes.NONE;

    @Override
    public void validate(ProcessResult response) {
        // After trimming, the OID may carry one leading dot and must be dot-separated runs of
        // digits: ".1.3.6" and "1.3.6" pass, while "1..3", "1.3." and "iso.3" are rejected. A
        // blank value gets only the required message, never both.
        if (oid == null || oid.isBlank())
            response.addContextualMessage("oid", "validate.required");
        else if (!oid.trim().matches("\\.?\\d+(\\.\\d+)*"))
            response.addContextualMessage("oid", "dsEdit.snmp.invalidOid");
        // Any data type known to DataTypes.CODES except IMAGE is accepted.
        if (!DataTypes.CODES.isValidId(dataTypeId, DataTypes.IMAGE))
            response.addContextualMessage("dataTypeId", "dsEdit.snmp.invalidDataType");
        if (!SET_TYPE_CODES.isValidId(setType))
            response.addContextualMessage("setType", "dsEdit.snmp.invalidSetType");
    }

    @Override
    public LocatorRT createRuntime() {
        return new SnmpPointLocatorRT(this);
    }

    @Override
    public void setProperties(MapWrap values) {
        // Only the keys present are changed, so a partial map keeps the other fields. An unknown
        // set type code makes SET_TYPE_CODES.getId return -1, which is stored as is and then fails
        // validate.
        if (values.containsKey("oid"))
            oid = values.getString("oid");
        if (values.containsKey("dataType"))
            dataTypeId = DataTypes.CODES.getId(values.getString("dataType"));
        if (values.containsKey("setType"))
            setType = SET_TYPE_CODES.getId(values.getString("setType"));
    }

    @Override
    public TranslatableMessage getConfigurationDescription() {
        return new TranslatableMessage("dsEdit.snmp.dpconn", oid);
    }

    @Override
    public String getTypeKey() {
        return "dsEdit.snmp.pointLocator";
    }

    /*
     * PointLocatorVO implements ChangeComparableObject raw, so these take the raw List.
     */
    @Override
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public void addProperties(List list) {
        // The codes, not the ids, go into the audit text; an id with no code shows as null.
        list.add(new TranslatableMessage("common.property", "oid", oid));
        list.add(new TranslatableMessage("common.property", "dataType", DataTypes.CODES.getCode(dataTypeId)));
        list.add(new TranslatableMessage("common.property", "setType", SET_TYPE_CODES.getCode(setType)));
    }

    @Override
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public void addPropertyChanges(List list, Object o) {
        // The previous copy must be an SnmpPointLocatorVO; anything else throws ClassCastException
        // here.
        SnmpPointLocatorVO from = (SnmpPointLocatorVO) o;
        DataSourceVO.changed(list, "oid", from.oid, oid);
        DataSourceVO.changed(list, "dataType", DataTypes.CODES.getCode(from.dataTypeId), DataTypes.CODES.getCode(dataTypeId));
        DataSourceVO.changed(list, "setType", SET_TYPE_CODES.getCode(from.setType), SET_TYPE_CODES.getCode(setType));
    }

    public String getOid() {
        return oid;
    }

    public void setOid(String oid) {
        this.oid = oid;
    }

    @Override
    public int getDataTypeId() {
        return dataTypeId;
    }

    public void setDataTypeId(int dataTypeId) {
        this.dataTypeId = dataTypeId;
    }

    public int getSetType() {
        return setType;
    }

    public void setSetType(int setType) {
        this.setType = setType;
    }

    @Override
    public boolean isSettable() {
        // Every set type other than NONE, including an invalid one, makes the point settable.
        return setType != SetTypes.NONE;
    }

    //
    // Serialization
    //
    private void writeObject(ObjectOutputStream out) throws IOException {
        // The order version, oid, data type, set type must match readObject exactly.
        out.writeInt(version);
        out.writeObject(oid);
        out.writeInt(dataTypeId);
        out.writeInt(setType);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        int ver = in.readInt();
        // Only layout 1 is read; for any other version nothing after the version int is read from
        // the stream.
        if (ver == 1) {
            oid = (String) in.readObject();
            dataTypeId = in.readInt();
            setType = in.readInt();
        }
    }
}
