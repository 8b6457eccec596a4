/*
 * Gives every module definition a link to its module. Module.addDefinition sets the link, and it
 * is null until then.
 */
package com.serotonin.m2m2.module;

/**
 * Base of every definition a module declares; knows its module once registered.
 */
abstract public class ModuleElementDefinition {
    private Module module;

    public Module getModule() {
        return module;
    }

    void setModule(Module module) {
        this.module = module;
    }
}
