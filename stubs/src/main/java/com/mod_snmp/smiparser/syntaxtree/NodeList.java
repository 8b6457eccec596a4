/* Stand-in for mod_snmp's SMI parser (com.mod_snmp.smiparser): a list of nodes, e.g. the assignments of a MIB file. */
package com.mod_snmp.smiparser.syntaxtree;

import com.mod_snmp.smiparser.visitor.DepthFirstVisitor;

public class NodeList extends Node {
    public NodeList() {
        super(0);
    }

    public void addNode(Node n) {
        add(n);
    }

    @Override
    public void accept(DepthFirstVisitor v) {
        v.visit(this);
    }
}
