/*
 * Holds one module's name, version and definitions. addDefinition links each definition back to
 * this module, and ModuleRegistry.addModule copies the list when the module is registered, so
 * definitions must be added before that call.
 */
package com.serotonin.m2m2.module;

import java.util.ArrayList;
import java.util.List;

import com.serotonin.db.spring.ExtendedJdbcTemplate;

/**
 * A plug-in: its name, version and the definitions it declares in its module.properties.
 */
public class Module {
    private final String name;
    private final String version;
    private final List<ModuleElementDefinition> definitions = new ArrayList<>();

    public Module(String name, String version) {
        this.name = name;
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    /**
     * The back-link is set before the definition joins the list, so anyone reading the list sees a
     * definition that already knows its module.
     */
    public void addDefinition(ModuleElementDefinition definition) {
        definition.setModule(this);
        definitions.add(definition);
    }

    /**
     * Returns the live list, not a copy, so changes made through it change this module.
     */
    public List<ModuleElementDefinition> getDefinitions() {
        return definitions;
    }

    /**
     * Keeps the definitions that are instances of the type, subclasses included, in the order they
     * were added, and returns them in a new list.
     */
    public <T extends ModuleElementDefinition> List<T> getDefinitions(Class<T> type) {
        List<T> result = new ArrayList<>();
        for (ModuleElementDefinition def : definitions) {
            if (type.isInstance(def))
                result.add(type.cast(def));
        }
        return result;
    }

    /**
     * @return the module's folder relative to MA_HOME, with a leading slash
     */
    public String getDirectoryPath() {
        // For a module named opc this gives /web/modules/opc.
        return "/web/modules/" + name;
    }

    /**
     * Called at each core schema version that lets modules change their own tables in step ("mid" of the
     * core's upgrade). The modules of this program keep their data in the core's tables, so there is
     * nothing to change.
     */
    public void dbUpgrade(int version, String phase, ExtendedJdbcTemplate ejt) {
        // no tables of its own
    }
}
