/*
 * Writes a data type as its text code and reads it back from a JSON object, turning an unknown
 * code into an import error.
 */
package com.serotonin.m2m2.vo;

import java.io.IOException;

import com.serotonin.json.JsonException;
import com.serotonin.json.ObjectWriter;
import com.serotonin.json.type.JsonObject;
import com.serotonin.m2m2.DataTypes;
import com.serotonin.m2m2.i18n.TranslatableJsonException;

/**
 * Helpers for import and export in JSON.
 */
public class EmportUtils {
    public static void writeDataType(ObjectWriter writer, int dataTypeId) throws IOException, JsonException {
        writer.writeEntry("dataType", DataTypes.CODES.getCode(dataTypeId));
    }

    /**
     * @return the data type named in "dataType", or null when it is absent
     */
    public static Integer readDataType(JsonObject json, int... excludeIds) throws JsonException {
        String text = json.getString("dataType");
        if (text == null)
            return null;
        // The lookup ignores case; an excluded type is rejected like an unknown one because getId
        // returns -1 for both, and the message lists only the codes still allowed.
        int dataTypeId = DataTypes.CODES.getId(text, excludeIds);
        if (dataTypeId == -1)
            throw new TranslatableJsonException("emport.error.invalid", "dataType", text,
                    DataTypes.CODES.getCodeList(excludeIds));
        return dataTypeId;
    }
}
