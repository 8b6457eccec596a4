/*
 * Equality, hashing and text use the id alone, since getObjectValue returns only the id, so two
 * images with the same id but different types are equal.
 */
package com.serotonin.m2m2.rt.dataImage.types;

import com.serotonin.m2m2.DataTypes;

/**
 * An image held elsewhere, known by its id and image type.
 */
public class ImageValue extends DataValue {
    private static final long serialVersionUID = 1L;

    private final long id;
    private final int type;

    public ImageValue(long id, int type) {
        this.id = id;
        this.type = type;
    }

    @Override
    public int getDataType() {
        return DataTypes.IMAGE;
    }

    @Override
    public Object getObjectValue() {
        return id;
    }

    public int getType() {
        return type;
    }
}
