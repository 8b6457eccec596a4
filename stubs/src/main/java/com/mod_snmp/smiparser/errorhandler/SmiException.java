/* Stand-in for mod_snmp's SMI parser (com.mod_snmp.smiparser): a MIB could not be processed. */
package com.mod_snmp.smiparser.errorhandler;

public class SmiException extends Exception {
    private static final long serialVersionUID = 1L;

    public SmiException(String message) {
        super(message);
    }
}
