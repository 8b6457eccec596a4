/* Stand-in for the com.serotonin.json library's hook for objects that write and read extra JSON entries
   besides their @JsonProperty members. */
package com.serotonin.json.spi;

import com.serotonin.json.JsonException;
import com.serotonin.json.JsonReader;
import com.serotonin.json.ObjectWriter;
import com.serotonin.json.type.JsonObject;

import java.io.IOException;

public interface JsonSerializable {
    /**
     * Called by ObjectWriter after the @JsonProperty members were written; add entries with writer.writeEntry.
     */
    void jsonWrite(ObjectWriter writer) throws IOException, JsonException;

    /**
     * Called by JsonReader.readInto after the @JsonProperty members were read.
     */
    void jsonRead(JsonReader reader, JsonObject jsonObject) throws JsonException;
}
