/*
 * A plain bean for one OPC item. The empty constructor lets it be built and then filled through
 * setters, and the other constructor sets all three fields at once.
 */
package com.serotonin.m2m2.opc;

/**
 * An item of an OPC DA server as the data source's edit page lists it (through DWR): its tag, data type
 * (a DataTypes id) and whether it may be written.
 */
public class OPCItem {
    private String tag;
    /**
     * Treated as a DataTypes id and taken as given. Nothing here checks it.
     */
    private int dataType;
    private boolean settable;

    public OPCItem() {
    }

    public OPCItem(String tag, int dataType, boolean settable) {
        this.tag = tag;
        this.dataType = dataType;
        this.settable = settable;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public int getDataType() {
        return dataType;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    public boolean isSettable() {
        return settable;
    }

    public void setSettable(boolean settable) {
        this.settable = settable;
    }
}
