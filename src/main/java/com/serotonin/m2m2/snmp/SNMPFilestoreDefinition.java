/*
 * Gives the base file store definition the store name for SNMP MIB files and the two permission
 * type names it returns for reading and for writing that store.
 */
package com.serotonin.m2m2.snmp;

import com.serotonin.m2m2.module.FileStoreDefinition;

public class SNMPFilestoreDefinition extends FileStoreDefinition {

    public static final String STORE_NAME = "SNMP_MIB_STORE";

    @Override
    public String getStoreName() {
        return STORE_NAME;
    }

    @Override
    protected String getReadPermissionTypeName() {
        return "SNMP_MIB_STORE_READ";
    }

    @Override
    protected String getWritePermissionTypeName() {
        return "SNMP_MIB_STORE_WRITE";
    }

}
