/*
 * A plain bean that carries one device attribute to the edit page. It is built empty and filled
 * through setters, and it holds no logic and checks none of its values.
 */
package com.serotonin.m2m2.onewire.common;

/**
 * One attribute of a 1-Wire device as the edit page shows it (through DWR): its id and name, the data type
 * of its value (a DataTypes id) and whether it may be written.
 */
public class OneWireContainerAttribute {
    private int id;
    private String name;
    /**
     * Treated as a DataTypes id. Nothing here checks that the id is a valid one.
     */
    private int dataTypeId;
    private boolean settable;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getDataTypeId() {
        return dataTypeId;
    }

    public void setDataTypeId(int dataTypeId) {
        this.dataTypeId = dataTypeId;
    }

    public boolean isSettable() {
        return settable;
    }

    public void setSettable(boolean settable) {
        this.settable = settable;
    }
}
