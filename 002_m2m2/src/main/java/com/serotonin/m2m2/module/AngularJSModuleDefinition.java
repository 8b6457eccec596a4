package com.serotonin.m2m2.module;

/**
 * Names the AngularJS script a module adds to the UI, relative to the module's web folder.
 */
abstract public class AngularJSModuleDefinition extends ModuleElementDefinition {
    abstract public String getJavaScriptFilename();

    /**
     * @return the script's URL path, e.g. /modules/snmp/web/snmpModule.js
     */
    public String getModulePath() {
        return "/modules/" + getModule().getName() + "/web" + getJavaScriptFilename();
    }
}
