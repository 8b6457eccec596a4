/* Stand-in for the com.serotonin.json library's object writer: builds a Jackson tree from an object's
   @JsonProperty members (write=true) plus the entries its JsonSerializable.jsonWrite adds, and Jackson
   writes the text. */
package com.serotonin.json;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.serotonin.json.spi.JsonSerializable;
import com.serotonin.json.type.JsonValue;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;

public class ObjectWriter {
    private static final ObjectMapper MAPPER = new ObjectMapper().disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);

    private final Writer out;
    /**
     * The objects being built; writeEntry adds to the innermost.
     */
    private final Deque<ObjectNode> objects = new ArrayDeque<>();

    public ObjectWriter(Writer out) {
        this.out = out;
    }

    /**
     * Writes the value as (pretty printed) JSON text to the writer.
     */
    public void writeObject(Object value) throws IOException, JsonException {
        out.write(MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(toNode(value)));
        out.flush();
    }

    /**
     * Adds an entry to the object being written; called from JsonSerializable.jsonWrite.
     */
    public void writeEntry(String name, Object value) throws IOException, JsonException {
        if (objects.isEmpty())
            throw new JsonException("writeEntry called outside of an object");
        objects.peek().set(name, toNode(value));
    }

    private JsonNode toNode(Object value) throws IOException, JsonException {
        if (value == null)
            return NullNode.instance;
        if (value instanceof JsonValue)
            return toNode(((JsonValue) value).toNative());
        Class<?> cls = value.getClass();
        if (!cls.isEnum() && PropertyAccess.isEntity(cls))
            return entityNode(value);
        if (value instanceof Map) {
            ObjectNode node = MAPPER.createObjectNode();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet())
                node.set(String.valueOf(e.getKey()), toNode(e.getValue()));
            return node;
        }
        if (value instanceof Iterable) {
            ArrayNode node = MAPPER.createArrayNode();
            for (Object o : (Iterable<?>) value)
                node.add(toNode(o));
            return node;
        }
        if (cls.isArray()) {
            ArrayNode node = MAPPER.createArrayNode();
            for (int i = 0; i < Array.getLength(value); i++)
                node.add(toNode(Array.get(value, i)));
            return node;
        }
        // Strings, numbers, booleans, enums (by name) and other plain objects are converted by Jackson.
        try {
            return MAPPER.valueToTree(value);
        }
        catch (IllegalArgumentException e) {
            throw new JsonException(e.getMessage(), e);
        }
    }

    private JsonNode entityNode(Object value) throws IOException, JsonException {
        ObjectNode node = MAPPER.createObjectNode();
        objects.push(node);
        try {
            for (Map.Entry<String, AccessibleObject> e : PropertyAccess.members(value.getClass(), true).entrySet()) {
                AccessibleObject m = e.getValue();
                Object v = m instanceof Field ? ((Field) m).get(value) : ((Method) m).invoke(value);
                node.set(e.getKey(), toNode(v));
            }
            if (value instanceof JsonSerializable)
                ((JsonSerializable) value).jsonWrite(this);
        }
        catch (IllegalAccessException e) {
            throw new JsonException(e);
        }
        catch (InvocationTargetException e) {
            throw new JsonException(e.getCause());
        }
        finally {
            objects.pop();
        }
        return node;
    }
}
