/* Stand-in for mod_snmp's SMI parser (com.mod_snmp.smiparser): the clauses of a TRAP-TYPE or NOTIFICATION-TYPE. */
package com.mod_snmp.smiparser.syntaxtree;

import com.mod_snmp.smiparser.visitor.DepthFirstVisitor;

public class ObjectInfoTrapType extends ObjectInfo {
    public ObjectInfoTrapType(int line) {
        super(line);
    }

    @Override
    public void accept(DepthFirstVisitor v) {
        v.visit(this);
    }
}
