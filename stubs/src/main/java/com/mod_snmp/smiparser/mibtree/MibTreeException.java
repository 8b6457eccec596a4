/* Stand-in for mod_snmp's SMI parser (com.mod_snmp.smiparser): an error while building the MIB tree. */
package com.mod_snmp.smiparser.mibtree;

public class MibTreeException extends Exception {
    private static final long serialVersionUID = 1L;

    public MibTreeException(String message) {
        super(message);
    }
}
