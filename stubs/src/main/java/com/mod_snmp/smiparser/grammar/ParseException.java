/* Stand-in for mod_snmp's SMI parser (com.mod_snmp.smiparser): a MIB source that could not be read or held no module. */
package com.mod_snmp.smiparser.grammar;

public class ParseException extends Exception {
    private static final long serialVersionUID = 1L;

    public ParseException(String message) {
        super(message);
    }
}
