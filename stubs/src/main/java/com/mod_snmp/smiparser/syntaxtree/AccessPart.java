/* Stand-in for mod_snmp's SMI parser (com.mod_snmp.smiparser): the ACCESS / MAX-ACCESS clause; toString gives the access, e.g. "read-only". */
package com.mod_snmp.smiparser.syntaxtree;

import com.mod_snmp.smiparser.visitor.DepthFirstVisitor;

public class AccessPart extends Node {
    private final String access;

    public AccessPart(int line, String access) {
        super(line);
        this.access = access;
    }

    @Override
    public String toString() {
        return access;
    }

    @Override
    public void accept(DepthFirstVisitor v) {
        v.visit(this);
    }
}
