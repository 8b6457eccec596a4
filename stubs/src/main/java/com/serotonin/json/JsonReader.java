/* Stand-in for the com.serotonin.json library's reader: Jackson parses the text into a JsonValue tree;
   readInto/read fill objects' @JsonProperty members by reflection and call their JsonSerializable.jsonRead. */
package com.serotonin.json;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.serotonin.json.spi.JsonSerializable;
import com.serotonin.json.type.JsonArray;
import com.serotonin.json.type.JsonBoolean;
import com.serotonin.json.type.JsonNull;
import com.serotonin.json.type.JsonNumber;
import com.serotonin.json.type.JsonObject;
import com.serotonin.json.type.JsonString;
import com.serotonin.json.type.JsonValue;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class JsonReader {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final String text;

    public JsonReader(String text) {
        this.text = text;
    }

    /**
     * @return the text parsed into a JsonValue tree.
     */
    public JsonValue parse() throws JsonException {
        JsonNode node;
        try {
            node = MAPPER.readTree(text);
        }
        catch (JsonProcessingException e) {
            throw new JsonException(e.getOriginalMessage(), e);
        }
        if (node == null || node.isMissingNode())
            throw new JsonException("No JSON value in the text");
        return toValue(node);
    }

    /**
     * Sets the target's @JsonProperty members (read=true) that the JSON object holds, superclass members first,
     * then calls jsonRead if the target is JsonSerializable. Members missing from the JSON keep their values.
     */
    public void readInto(Object target, JsonObject json) throws JsonException {
        for (Map.Entry<String, AccessibleObject> e : PropertyAccess.members(target.getClass(), false).entrySet()) {
            JsonValue value = json.get(e.getKey());
            if (value == null)
                continue;
            try {
                if (e.getValue() instanceof Field) {
                    Field f = (Field) e.getValue();
                    if (!(value instanceof JsonNull && f.getType().isPrimitive()))
                        f.set(target, convert(f.getGenericType(), value));
                }
                else {
                    Method m = (Method) e.getValue();
                    if (!(value instanceof JsonNull && m.getParameterTypes()[0].isPrimitive()))
                        m.invoke(target, convert(m.getGenericParameterTypes()[0], value));
                }
            }
            catch (IllegalAccessException ex) {
                throw new JsonException(ex);
            }
            catch (InvocationTargetException ex) {
                throw new JsonException("Could not set " + e.getKey(), ex.getCause());
            }
        }
        if (target instanceof JsonSerializable)
            ((JsonSerializable) target).jsonRead(this, json);
    }

    /**
     * @return a new object of the given type made from the JSON value.
     */
    @SuppressWarnings("unchecked")
    public <T> T read(Class<T> type, JsonValue json) throws JsonException {
        return (T) convert(type, json);
    }

    private Object convert(Type type, JsonValue value) throws JsonException {
        Class<?> cls = rawClass(type);
        if (JsonValue.class.isAssignableFrom(cls))
            return value;
        if (value instanceof JsonNull)
            return null;
        if (PropertyAccess.isEntity(cls)) {
            Object o;
            try {
                Constructor<?> c = cls.getDeclaredConstructor();
                c.setAccessible(true);
                o = c.newInstance();
            }
            catch (ReflectiveOperationException e) {
                throw new JsonException("Could not create " + cls.getName(), e);
            }
            readInto(o, value.toJsonObject());
            return o;
        }
        if (Collection.class.isAssignableFrom(cls) && type instanceof ParameterizedType) {
            Type elementType = ((ParameterizedType) type).getActualTypeArguments()[0];
            if (PropertyAccess.isEntity(rawClass(elementType))) {
                Collection<Object> result = Set.class.isAssignableFrom(cls) ? new LinkedHashSet<>() : new ArrayList<>();
                for (JsonValue v : value.toJsonArray())
                    result.add(convert(elementType, v));
                return result;
            }
        }
        // Plain values (strings, numbers, booleans, enums by name, lists, maps, beans) are converted by Jackson.
        try {
            return MAPPER.convertValue(value.toNative(), MAPPER.constructType(type));
        }
        catch (IllegalArgumentException e) {
            throw new JsonException(e.getMessage(), e);
        }
    }

    private static Class<?> rawClass(Type type) {
        if (type instanceof Class)
            return (Class<?>) type;
        if (type instanceof ParameterizedType)
            return (Class<?>) ((ParameterizedType) type).getRawType();
        return Object.class;
    }

    private static JsonValue toValue(JsonNode node) {
        if (node.isObject()) {
            JsonObject o = new JsonObject();
            for (Iterator<Map.Entry<String, JsonNode>> it = node.fields(); it.hasNext();) {
                Map.Entry<String, JsonNode> e = it.next();
                o.put(e.getKey(), toValue(e.getValue()));
            }
            return o;
        }
        if (node.isArray()) {
            JsonArray a = new JsonArray();
            for (JsonNode n : node)
                a.add(toValue(n));
            return a;
        }
        if (node.isNumber())
            return new JsonNumber(node.numberValue());
        if (node.isBoolean())
            return new JsonBoolean(node.booleanValue());
        if (node.isNull())
            return JsonNull.INSTANCE;
        return new JsonString(node.asText());
    }
}
