/*
 * An immutable value built once per variable binding and serialized to JSON; fields that are null,
 * including the symbol name and description read from info, are left out of the JSON.
 */
package com.serotonin.m2m2.snmp.mib;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * One variable found by a walk: its OID, SNMP syntax and value, and for a walk with MIB files the symbol
 * that names it (the OID's own or its parent's) with the symbol's description.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SnmpMibWalkInformation {
    /**
     * Given by SnmpWalkTask's counter (1, 2, 3 and so on), so ids follow the order in which
     * bindings arrived.
     */
    private final int id;
    private final String oid;
    private final String syntax;
    private final String value;
    /**
     * Never serialized itself; only its symbol name and description reach the JSON, through the
     * two getters below, both null when info is null.
     */
    @JsonIgnore
    private final MangoSnmpMibSymbolInformation info;

    /**
     * @param info the MIB symbol, or null when there is none
     */
    public SnmpMibWalkInformation(int id, String oid, String syntax, String value, MangoSnmpMibSymbolInformation info) {
        this.id = id;
        this.oid = oid;
        this.syntax = syntax;
        this.value = value;
        this.info = info;
    }

    public int getId() {
        return id;
    }

    public String getOid() {
        return oid;
    }

    public String getSyntax() {
        return syntax;
    }

    public String getValue() {
        return value;
    }

    public String getSymbolName() {
        return info == null ? null : info.getSymbolIdentifier();
    }

    public String getDescription() {
        return info == null ? null : info.getDescription();
    }
}
