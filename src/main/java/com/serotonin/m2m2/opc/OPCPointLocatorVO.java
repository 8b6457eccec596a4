/*
 * Holds the OPC tag, data type and write flag of one point, and checks them. It turns the data
 * type between id and code for property maps and message lists, and it builds the point's runtime.
 * It serializes itself with a version number ahead of its fields.
 */
package com.serotonin.m2m2.opc;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

import com.serotonin.m2m2.DataTypes;
import com.serotonin.m2m2.i18n.ProcessResult;
import com.serotonin.m2m2.i18n.TranslatableMessage;
import com.serotonin.m2m2.rt.dataSource.LocatorRT;
import com.serotonin.m2m2.util.MapWrap;
import com.serotonin.m2m2.vo.dataSource.DataSourceVO;
import com.serotonin.m2m2.vo.dataSource.PointLocatorVO;

/**
 * Locates a point at an OPC item: its tag, data type and whether it may be written.
 */
public class OPCPointLocatorVO extends PointLocatorVO {
    private static final long serialVersionUID = -1;
    private static final int version = 1;

    /**
     * Starts empty, which validate rejects, so a new locator needs a tag before it passes.
     */
    private String tag = "";
    private int dataTypeId = DataTypes.BINARY;
    private boolean settable;

    @Override
    public void validate(ProcessResult response) {
        // A null, empty or whitespace-only tag records one message under the tag field. The data
        // type is checked separately, so both messages can appear together.
        if (tag == null || tag.isBlank())
            response.addContextualMessage("tag", "dsEdit.opc.tagRequired");
        // Catches any id that DataTypes.CODES does not know, including one set directly through
        // setDataTypeId.
        if (!DataTypes.CODES.isValidId(dataTypeId))
            response.addContextualMessage("dataTypeId", "dsEdit.opc.invalidDataType");
    }

    @Override
    public LocatorRT createRuntime() {
        return new OPCPointLocatorRT(this);
    }

    @Override
    public void setProperties(MapWrap values) {
        // Only keys present in the map are changed, so a partial map updates just those fields.
        // The data type arrives as its code and is turned into an id here.
        if (values.containsKey("tag"))
            tag = values.getString("tag");
        if (values.containsKey("dataType"))
            dataTypeId = DataTypes.CODES.getId(values.getString("dataType"));
        if (values.containsKey("settable"))
            settable = values.getBoolean("settable");
    }

    @Override
    public TranslatableMessage getConfigurationDescription() {
        return new TranslatableMessage("dsEdit.opc.dpconn", tag);
    }

    @Override
    public String getTypeKey() {
        return "dsEdit.opc.pointLocator";
    }

    /*
     * PointLocatorVO implements ChangeComparableObject raw, so these take the raw List.
     */
    @Override
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public void addProperties(List list) {
        list.add(new TranslatableMessage("common.property", "tag", tag));
        // The data type is listed by its code, not its id, matching the dataType value that
        // setProperties accepts.
        list.add(new TranslatableMessage("common.property", "dataType", DataTypes.CODES.getCode(dataTypeId)));
        list.add(new TranslatableMessage("common.property", "settable", settable));
    }

    @Override
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public void addPropertyChanges(List list, Object o) {
        OPCPointLocatorVO from = (OPCPointLocatorVO) o;
        DataSourceVO.changed(list, "tag", from.tag, tag);
        // Both data types are compared as codes, so the change message shows codes rather than
        // numeric ids.
        DataSourceVO.changed(list, "dataType", DataTypes.CODES.getCode(from.dataTypeId), DataTypes.CODES.getCode(dataTypeId));
        DataSourceVO.changed(list, "settable", from.settable, settable);
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    @Override
    public int getDataTypeId() {
        return dataTypeId;
    }

    public void setDataTypeId(int dataTypeId) {
        this.dataTypeId = dataTypeId;
    }

    @Override
    public boolean isSettable() {
        return settable;
    }

    public void setSettable(boolean settable) {
        this.settable = settable;
    }

    //
    // Serialization
    //
    private void writeObject(ObjectOutputStream out) throws IOException {
        // The version goes first, then the tag, the data type id and the settable flag. readObject
        // relies on this exact order.
        out.writeInt(version);
        out.writeObject(tag);
        out.writeInt(dataTypeId);
        out.writeBoolean(settable);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Fields are read only when the version is 1, in the order writeObject wrote them.
        int ver = in.readInt();
        if (ver == 1) {
            tag = (String) in.readObject();
            dataTypeId = in.readInt();
            settable = in.readBoolean();
        }
    }
}
