/* Stand-in for mod_snmp's SMI parser (com.mod_snmp.smiparser): a value assignment with an OID (OBJECT-TYPE, OBJECT IDENTIFIER, MODULE-IDENTITY, OBJECT-IDENTITY, NOTIFICATION-TYPE ...) or a TRAP-TYPE. */
package com.mod_snmp.smiparser.syntaxtree;

import com.mod_snmp.smiparser.visitor.DepthFirstVisitor;

public class AssignmentObject extends Node {
    public final String name;
    /**
     * The macro's clauses; an ObjectInfoTrapType for TRAP-TYPE and NOTIFICATION-TYPE.
     */
    public final ObjectInfo info;

    public AssignmentObject(int line, String name, ObjectInfo info) {
        super(line);
        this.name = name;
        this.info = info;
    }

    @Override
    public void accept(DepthFirstVisitor v) {
        v.visit(this);
    }
}
