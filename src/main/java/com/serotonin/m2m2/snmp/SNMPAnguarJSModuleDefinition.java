/*
 * Supplies "/snmpModule.js" as the JavaScript filename for the AngularJS module definition it
 * extends.
 */
package com.serotonin.m2m2.snmp;

import com.serotonin.m2m2.module.AngularJSModuleDefinition;

public class SNMPAnguarJSModuleDefinition extends AngularJSModuleDefinition {

    @Override
    public String getJavaScriptFilename() {
        return "/snmpModule.js";
    }

}
