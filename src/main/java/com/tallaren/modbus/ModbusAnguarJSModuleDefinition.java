/*
 * Module definition that points the platform at the AngularJS script /modbusModule.js.
 */
package com.tallaren.modbus;

import com.serotonin.m2m2.module.AngularJSModuleDefinition;

public class ModbusAnguarJSModuleDefinition extends AngularJSModuleDefinition {
    @Override
    public String getJavaScriptFilename() {
        return "/modbusModule.js";
    }
}
