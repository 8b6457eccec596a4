/* Stand-in for mod_snmp's SMI parser (com.mod_snmp.smiparser): visits each syntax-tree node and then its children, depth first. */
package com.mod_snmp.smiparser.visitor;

import com.mod_snmp.smiparser.syntaxtree.AccessPart;
import com.mod_snmp.smiparser.syntaxtree.AssignmentObject;
import com.mod_snmp.smiparser.syntaxtree.DescriptionPart;
import com.mod_snmp.smiparser.syntaxtree.Node;
import com.mod_snmp.smiparser.syntaxtree.NodeList;
import com.mod_snmp.smiparser.syntaxtree.NumericValue;
import com.mod_snmp.smiparser.syntaxtree.ObjectInfo;
import com.mod_snmp.smiparser.syntaxtree.ObjectInfoTrapType;
import com.mod_snmp.smiparser.syntaxtree.OidValue;
import com.mod_snmp.smiparser.syntaxtree.RestrictionRange;
import com.mod_snmp.smiparser.syntaxtree.TypeAssignment;

public class DepthFirstVisitor {
    public void visit(NodeList n) {
        visitChildren(n);
    }

    public void visit(AssignmentObject n) {
        n.info.accept(this);
    }

    public void visit(ObjectInfo n) {
        visitChildren(n);
    }

    public void visit(ObjectInfoTrapType n) {
        visitChildren(n);
    }

    public void visit(TypeAssignment n) {
        visitChildren(n);
    }

    public void visit(AccessPart n) {
    }

    public void visit(RestrictionRange n) {
        visitChildren(n);
    }

    /**
     * Unlike a JTB-generated visitor, which has visit(NodeToken) and reaches every token, this one
     * has no such method, so descr is never visited.
     */
    public void visit(DescriptionPart n) {
    }

    public void visit(OidValue n) {
        visitChildren(n);
    }

    public void visit(NumericValue n) {
    }

    protected void visitChildren(Node n) {
        for (Node child : n.children())
            child.accept(this);
    }
}
