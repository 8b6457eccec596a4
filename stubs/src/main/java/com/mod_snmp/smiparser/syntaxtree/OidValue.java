/* Stand-in for mod_snmp's SMI parser (com.mod_snmp.smiparser): the assigned OID, resolved by jsmiparser; toString gives the symbol's name, the child NumericValue is the last arc. */
package com.mod_snmp.smiparser.syntaxtree;

import com.mod_snmp.smiparser.visitor.DepthFirstVisitor;

public class OidValue extends Node {
    private final String name;
    private final int[] oid;

    public OidValue(int line, String name, int[] oid) {
        super(line);
        this.name = name;
        this.oid = oid.clone();
        add(new NumericValue(line, oid[oid.length - 1]));
    }

    /**
     * The full OID from the root, e.g. {1, 3, 6, 1, 2, 1, 1, 1}.
     */
    public int[] getOid() {
        return oid.clone();
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public void accept(DepthFirstVisitor v) {
        v.visit(this);
    }
}
