/* Stand-in for mod_snmp's SMI parser (com.mod_snmp.smiparser): the clauses of an assignment, in source order. */
package com.mod_snmp.smiparser.syntaxtree;

import com.mod_snmp.smiparser.visitor.DepthFirstVisitor;

public class ObjectInfo extends Node {
    public ObjectInfo(int line) {
        super(line);
    }

    @Override
    public void accept(DepthFirstVisitor v) {
        v.visit(this);
    }
}
