/* Stand-in for the com.serotonin.json library's reflection: finds the @JsonProperty members that
   JsonReader and ObjectWriter read and write. */
package com.serotonin.json;

import com.serotonin.json.spi.JsonEntity;
import com.serotonin.json.spi.JsonProperty;
import com.serotonin.json.spi.JsonSerializable;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class PropertyAccess {
    private PropertyAccess() {
    }

    /**
     * True for classes handled by their @JsonProperty members: JsonSerializable, @JsonEntity or having such members.
     */
    static boolean isEntity(Class<?> cls) {
        if (JsonSerializable.class.isAssignableFrom(cls))
            return true;
        for (Class<?> c : chain(cls)) {
            if (c.isAnnotationPresent(JsonEntity.class))
                return true;
            for (Field f : c.getDeclaredFields()) {
                if (f.isAnnotationPresent(JsonProperty.class))
                    return true;
            }
            for (Method m : c.getDeclaredMethods()) {
                if (m.isAnnotationPresent(JsonProperty.class))
                    return true;
            }
        }
        return false;
    }

    /**
     * The members by JSON name, superclass members first. For reading: fields with read=true and one-argument
     * setters; for writing: fields with write=true and no-argument getters. A subclass member replaces a
     * superclass member of the same name.
     */
    static Map<String, AccessibleObject> members(Class<?> cls, boolean write) {
        Map<String, AccessibleObject> result = new LinkedHashMap<>();
        for (Class<?> c : chain(cls)) {
            for (Field f : c.getDeclaredFields()) {
                JsonProperty p = f.getAnnotation(JsonProperty.class);
                if (p != null && !Modifier.isStatic(f.getModifiers()) && (write ? p.write() : p.read())) {
                    f.setAccessible(true);
                    result.put(f.getName(), f);
                }
            }
            for (Method m : c.getDeclaredMethods()) {
                JsonProperty p = m.getAnnotation(JsonProperty.class);
                if (p == null || Modifier.isStatic(m.getModifiers()) || !(write ? p.write() : p.read()))
                    continue;
                if (write ? m.getParameterCount() == 0 && m.getReturnType() != void.class : m.getParameterCount() == 1) {
                    m.setAccessible(true);
                    result.put(propertyName(m.getName()), m);
                }
            }
        }
        return result;
    }

    private static String propertyName(String methodName) {
        for (String prefix : new String[] { "get", "set", "is" }) {
            if (methodName.length() > prefix.length() && methodName.startsWith(prefix))
                return Character.toLowerCase(methodName.charAt(prefix.length())) + methodName.substring(prefix.length() + 1);
        }
        return methodName;
    }

    private static List<Class<?>> chain(Class<?> cls) {
        List<Class<?>> result = new ArrayList<>();
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass())
            result.add(0, c);
        return result;
    }
}
