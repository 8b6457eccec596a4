/*
 * A plain bean that carries one 1-Wire device and its attribute list to the edit page. It is
 * filled through setters and makes no checks of its own.
 */
package com.serotonin.m2m2.onewire.common;

import java.util.ArrayList;
import java.util.List;

/**
 * A 1-Wire device as the edit page shows it (through DWR): its address, name, description and the
 * attributes that points can read or write.
 */
public class OneWireContainerInfo {
    private String address;
    private String name;
    private String description;
    /**
     * Starts as an empty list, so getAttributes returns null only if setAttributes was given null.
     * The getter hands out the held list itself, so adding to it changes this object.
     */
    private List<OneWireContainerAttribute> attributes = new ArrayList<>();

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<OneWireContainerAttribute> getAttributes() {
        return attributes;
    }

    public void setAttributes(List<OneWireContainerAttribute> attributes) {
        this.attributes = attributes;
    }
}
