/*
 * A subclass supplies only the file name; this class holds no state and loads nothing itself.
 */
package com.serotonin.m2m2.module;

/**
 * Names the AngularJS script a module adds to the UI, relative to the module's web folder (served under
 * /modules/NAME/web).
 */
abstract public class AngularJSModuleDefinition extends ModuleElementDefinition {
    abstract public String getJavaScriptFilename();
}
