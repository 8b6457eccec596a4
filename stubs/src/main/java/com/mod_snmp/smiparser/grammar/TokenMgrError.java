/*
 * Stand-in for mod_snmp's SMI parser (com.mod_snmp.smiparser): a lexical error with its line. jsmiparser reports
 * lexical errors through its problem handler, so SmiGrammar turns them into Messages and does not throw this.
 */
package com.mod_snmp.smiparser.grammar;

public class TokenMgrError extends Error {
    private static final long serialVersionUID = 1L;
    private final int errorLine;

    public TokenMgrError(String message, int errorLine) {
        super(message);
        this.errorLine = errorLine;
    }

    public int getErrorLine() {
        return errorLine;
    }
}
