/*
 * Finds each module.properties on the class path and builds a Module from it, creating the
 * definition classes it names. It keeps the modules by name next to one flat list of every
 * definition. Lookups by type and by store or publisher name filter that flat list. All of this
 * state is static and shared by the whole program.
 */
package com.serotonin.m2m2.module;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

/**
 * The loaded modules and their definitions. Each module ships a web/modules/NAME/module.properties on the
 * class path naming the module (name, version) and its definition classes (definitions, comma separated).
 */
public class ModuleRegistry {
    /**
     * Keyed by module name. ConcurrentHashMap rejects a null key, so a module.properties without a
     * name makes addModule throw.
     */
    private static final Map<String, Module> MODULES = new ConcurrentHashMap<>();
    /**
     * Holds every module's definitions in registration order. It is a copy-on-write list, so
     * lookups walk a snapshot while another thread loads modules.
     */
    private static final List<ModuleElementDefinition> DEFINITIONS = new CopyOnWriteArrayList<>();

    /**
     * Loads every module.properties found on the class path, in place of the modules loaded before.
     */
    public static void loadModules() throws IOException, ReflectiveOperationException {
        // Both collections are emptied first, so an exception later in the loop leaves only the
        // modules read before it.
        MODULES.clear();
        DEFINITIONS.clear();
        for (Resource r : new PathMatchingResourcePatternResolver().getResources("classpath*:web/modules/*/module.properties")) {
            Properties props = new Properties();
            try (InputStream in = r.getInputStream()) {
                props.load(in);
            }
            Module module = new Module(props.getProperty("name"), props.getProperty("version", "1.0.0"));
            // A missing definitions property gives an empty string, and its single blank piece is
            // skipped. Names are trimmed, so "a.B, c.D" works.
            for (String className : props.getProperty("definitions", "").split(",")) {
                // Each class needs a no-argument constructor and must extend
                // ModuleElementDefinition, or the cast throws ClassCastException.
                if (!className.isBlank())
                    module.addDefinition((ModuleElementDefinition) Class.forName(className.trim())
                            .getDeclaredConstructor().newInstance());
            }
            addModule(module);
        }
    }

    public static void addModule(Module module) {
        MODULES.put(module.getName(), module);
        DEFINITIONS.addAll(module.getDefinitions());
    }

    public static List<Module> getModules() {
        return new ArrayList<>(MODULES.values());
    }

    public static Module getModule(String name) {
        return MODULES.get(name);
    }

    public static <T extends ModuleElementDefinition> List<T> getDefinitions(Class<T> type) {
        List<T> result = new ArrayList<>();
        for (ModuleElementDefinition def : DEFINITIONS) {
            if (type.isInstance(def))
                result.add(type.cast(def));
        }
        return result;
    }

    public static FileStoreDefinition getFileStoreDefinition(String storeName) {
        // Returns the first definition whose store name matches, or null when none does.
        for (FileStoreDefinition def : getDefinitions(FileStoreDefinition.class)) {
            if (def.getStoreName().equals(storeName))
                return def;
        }
        return null;
    }

    public static PublisherDefinition getPublisherDefinition(String type) {
        // Matches the type name with String.equals, so it must be given exactly as the definition
        // returns it. Returns the first match, or null.
        for (PublisherDefinition def : getDefinitions(PublisherDefinition.class)) {
            if (def.getPublisherTypeName().equals(type))
                return def;
        }
        return null;
    }
}
