/* Stand-in for mod_snmp's SMI parser (com.mod_snmp.smiparser): a token with the text it was read from. */
package com.mod_snmp.smiparser.syntaxtree;

public class NodeToken {
    public final String tokenImage;

    public NodeToken(String tokenImage) {
        this.tokenImage = tokenImage;
    }

    @Override
    public String toString() {
        return tokenImage;
    }
}
