/*
 * Defines the point data type ids, with their export names in CODES and their display messages
 * from getDataTypeMessage.
 */
package com.serotonin.m2m2;

import com.serotonin.m2m2.i18n.TranslatableMessage;
import com.serotonin.m2m2.util.ExportCodes;

/**
 * The data types a point can have.
 */
public class DataTypes {
    public static final int UNKNOWN = 0;
    public static final int BINARY = 1;
    public static final int MULTISTATE = 2;
    public static final int NUMERIC = 3;
    public static final int ALPHANUMERIC = 4;
    public static final int IMAGE = 5;

    /**
     * UNKNOWN is not added, so it has no export name.
     */
    public static final ExportCodes CODES = new ExportCodes();
    static {
        CODES.addElement(BINARY, "BINARY");
        CODES.addElement(MULTISTATE, "MULTISTATE");
        CODES.addElement(NUMERIC, "NUMERIC");
        CODES.addElement(ALPHANUMERIC, "ALPHANUMERIC");
        CODES.addElement(IMAGE, "IMAGE");
    }

    public static TranslatableMessage getDataTypeMessage(int id) {
        switch (id) {
            case BINARY:
                return new TranslatableMessage("common.dataTypes.binary");
            case MULTISTATE:
                return new TranslatableMessage("common.dataTypes.multistate");
            case NUMERIC:
                return new TranslatableMessage("common.dataTypes.numeric");
            case ALPHANUMERIC:
                return new TranslatableMessage("common.dataTypes.alphanumeric");
            case IMAGE:
                return new TranslatableMessage("common.dataTypes.image");
            default:
                // UNKNOWN and any id outside 1 to 5 end up here.
                return new TranslatableMessage("common.unknown");
        }
    }
}
