/* Stand-in for mod_snmp's SMI parser (com.mod_snmp.smiparser): a type assignment (TEXTUAL-CONVENTION or plain "Name ::= type"); it has no OID. */
package com.mod_snmp.smiparser.syntaxtree;

import com.mod_snmp.smiparser.visitor.DepthFirstVisitor;

public class TypeAssignment extends Node {
    public final String name;

    public TypeAssignment(int line, String name) {
        super(line);
        this.name = name;
    }

    @Override
    public void accept(DepthFirstVisitor v) {
        v.visit(this);
    }
}
